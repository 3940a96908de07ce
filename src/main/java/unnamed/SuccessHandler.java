/*
 * Success listener that routes a task result to a SignInHandler by kind: kind 0 passes the session
 * info on together with the view state, and any other kind treats the result as a list of provider
 * names.
 */
package unnamed;

import com.firebase.ui.auth.FirebaseUiException;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public final class SuccessHandler implements OnSuccessListener {
    public final int kind;
    public final SignInHandler handler;
    public final ViewState callback;

    public SuccessHandler(SignInHandler handler, ViewState callback, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.kind) {
            case 0:
                this.handler.handleSessionInfo(this.callback, (ParcelableSessionInfo) result);
                return;
            default: {
                List providers = (List) result;
                this.handler.getClass();
                // An empty list ends in a failure outcome with code 3; otherwise sign-in starts
                // with the first provider only, and the rest are ignored.
                if (providers.isEmpty()) {
                    this.handler.setResult(Outcome.failure(new FirebaseUiException(3, "No supported providers.")));
                } else {
                    this.handler.startSignIn((String) providers.get(0), this.callback);
                }
                return;
            }
        }
    }
}
