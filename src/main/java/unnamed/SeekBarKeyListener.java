/*
 * Forwards key presses from a SeekBarPreference's row to its SeekBar so the value can be changed
 * from the keyboard or D-pad, while declining keys the preference keeps for itself.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.SeekBarPreference;

/**
 * Listener to process KEY events for the SeekBar of a SeekBarPreference.
 */

public final class SeekBarKeyListener implements View.OnKeyListener {

    public final SeekBarPreference preference;

    public SeekBarKeyListener(SeekBarPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are forwarded; returning false leaves the rest to other handlers.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // An adjustable preference still declines center and enter, and a non-adjustable one also
        // declines left and right, so those keys reach normal handling.
        if (preference.mAdjustable) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Let this view try to handle it.
        if (preference.mSeekBar == null) {
            Log.e("SeekBarPreference", "SeekBar view is null and hence cannot be adjusted.");
            return false;
        }
        return preference.mSeekBar.onKeyDown(keyCode, event);
    }
}
