package cz.renrotix.securitycamera.common;

import com.google.firebase.auth.FirebaseAuth;

import unnamed.bt0;
import unnamed.qd1;
import unnamed.x82;

/**
 * A lifecycle observer for a FirebaseAuth instance. All of its callbacks are empty, so attaching
 * it has no effect on the lifecycle.
 */
public class FirebaseAuthObserver implements bt0 {

    private final FirebaseAuth auth;
    private qd1 idTokenListener;

    /**
     * Only the auth instance is kept. The listener argument is not assigned to the field.
     */
    public FirebaseAuthObserver(FirebaseAuth auth, qd1 idTokenListener) {
        this.auth = auth;
    }

    @Override
    public void onCreate(x82 owner) {
    }

    @Override
    public void onStart(x82 owner) {
    }

    @Override
    public void onResume(x82 owner) {
    }

    @Override
    public void onPause(x82 owner) {
    }

    @Override
    public void onStop(x82 owner) {
    }

    @Override
    public void onDestroy(x82 owner) {
    }

}
