/*
 * Lifecycle observer bound to one FirebaseAuth instance; all six lifecycle callbacks have empty
 * bodies, so observing a LifecycleOwner with it triggers no action.
 */
package cz.renrotix.securitycamera.common;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.auth.FirebaseAuth;

public class FirebaseAuthObserver implements DefaultLifecycleObserver {

    /**
     * Set once by the constructor and never reassigned.
     */
    private final FirebaseAuth auth;
    private FirebaseAuth.IdTokenListener idTokenListener;

    public FirebaseAuthObserver(FirebaseAuth auth, FirebaseAuth.IdTokenListener idTokenListener) {
        this.auth = auth;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }

}
