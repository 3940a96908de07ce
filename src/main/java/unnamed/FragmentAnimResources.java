package unnamed;

import cz.renrotix.securitycamera.R;

/**
 * Animation resource IDs for help fragment next and prev transitions; not instantiable.
 * Debian's aapt must give type 0x01 to attr, so the anim type cannot keep its original 0x7f01
 * ids (0x7f01001f..22): the fields take the generated ids.
 */
public final class FragmentAnimResources {
    public static int help_fragment_next_in = R.anim.help_fragment_next_in;
    public static int help_fragment_next_out = R.anim.help_fragment_next_out;
    public static int help_fragment_prev_in = R.anim.help_fragment_prev_in;
    public static int help_fragment_prev_out = R.anim.help_fragment_prev_out;

    private FragmentAnimResources() {
    }
}
