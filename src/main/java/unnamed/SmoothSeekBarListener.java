package unnamed;

import cz.renrotix.securitycamera.utils.SmoothSeekBar;

/** Receives the changes of a SmoothSeekBar, like SeekBar.OnSeekBarChangeListener. */
public interface SmoothSeekBarListener {
    /**
     * fromUser separates a touch change from a change set in code.
     */
    void onProgressChanged(SmoothSeekBar seekBar, int progress, boolean fromUser);

    void onStartTrackingTouch(SmoothSeekBar seekBar);

    void onStopTrackingTouch(SmoothSeekBar seekBar);
}
