/*
 * Launches the email sign-in screen and turns its result into the handler's own result.
 * startSignIn builds the launch intent from the calling activity's flow parameters and starts it
 * with request code 106. onActivityResult reacts only to that request code and to any result code
 * other than 5.
 */
package unnamed;

import android.app.Application;
import android.content.Intent;

import com.firebase.ui.auth.data.model.UserCancellationException;
import com.firebase.ui.auth.ui.email.EmailActivity;
import com.google.firebase.auth.FirebaseAuth;

public class EmailSignInHandler extends AuthHandlerBase {
    public EmailSignInHandler(Application application) {
        super(application);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 5 is ignored, so setResult is not called for that delivery.
        if (resultCode != 5) {
            if (requestCode == 106) {
                ViewState response = ViewState.fromIntent(data);
                // A missing response in the returned intent is treated as a user cancellation
                // rather than a success.
                if (response == null) {
                    this.setResult(ExceptionConverter.fromCancellation(new UserCancellationException()));
                } else {
                    this.setResult(ExceptionConverter.fromResult(response));
                }
            }
        }
    }

    @Override
    public final void startSignIn(FirebaseAuth firebaseAuth, ActivityBase activityBase, String str) {
        AuthFlowParams flowParams = activityBase.getFlowParams();
        int ignored = EmailActivity.b;

        Intent intent = ActivityBase.createIntent(activityBase, EmailActivity.class, flowParams);
        activityBase.startActivityForResult(intent, 106);
    }
}
