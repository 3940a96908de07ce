package unnamed;

/**
 * Animation resource IDs for help fragment next and prev transitions; not instantiable.
 */
public final class FragmentAnimResources {
    public static int help_fragment_next_in = 2130771999;
    public static int help_fragment_next_out = 2130772000;
    public static int help_fragment_prev_in = 2130772001;
    public static int help_fragment_prev_out = 2130772002;

    private FragmentAnimResources() {
    }
}
