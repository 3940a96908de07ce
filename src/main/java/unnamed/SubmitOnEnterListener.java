/*
 * Calls the target's submit when a hardware Enter key is pressed or the keyboard's Done action is
 * tapped.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    public final InputSubmitter inputTarget;

    public SubmitOnEnterListener(InputSubmitter inputTarget) {
        this.inputTarget = inputTarget;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent e) {
        final InputSubmitter self = inputTarget;
        // Enter is consumed on both key down and key up but submits only on key up, so one press
        // submits once.
        if ((e != null) && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                self.submit();
            }
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            self.submit();
            return true;
        }
        return false;
    }
}
