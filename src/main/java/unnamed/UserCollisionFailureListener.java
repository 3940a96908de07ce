/*
 * Failure handler for a Firebase sign-in. A user-collision error triggers a lookup of sign-in
 * methods for the collision email, and on success that lookup goes to CollisionSuccessListener
 * along with the pending credential. Any other error is converted and set on the callback as a
 * failure.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

public final class UserCollisionFailureListener implements OnFailureListener {

  public final AuthResultHandler callback;
  public final FirebaseAuth auth;
  public final SignInParameters credential;
  public final ResponseHandler resultHandler;

  @Override
  public final void onFailure(Exception exception) {
    final boolean isCollision = exception instanceof FirebaseAuthUserCollisionException;
    final AuthResultHandler handler = callback;

    // The collision exception supplies both the email to look up and the pending credential passed
    // on to the success listener.
    if (isCollision) {
      final FirebaseAuthUserCollisionException collisionException =
          (FirebaseAuthUserCollisionException) exception;
      final PendingCredential pendingCredential = collisionException.updatedCredential;
      final String email = collisionException.email;
      SignInUtils.fetchSignInMethods(auth, credential, email)
          .addOnSuccessListener(
              new CollisionSuccessListener(handler, resultHandler, pendingCredential, email));
    } else {
      handler.setResult(ExceptionConverter.toFailure(exception));
    }
  }

  public UserCollisionFailureListener(
      AuthResultHandler authResultHandler,
      FirebaseAuth firebaseAuth,
      SignInParameters signInParameters,
      ResponseHandler responseHandler) {
    callback = authResultHandler;
    auth = firebaseAuth;
    credential = signInParameters;
    resultHandler = responseHandler;
  }
}
