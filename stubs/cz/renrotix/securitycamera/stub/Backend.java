// Stand-in support for tests and the start command: reset of the in-process backend and sign-in of a user.
package cz.renrotix.securitycamera.stub;

import com.google.firebase.StandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Stand-in support for tests and the start command (not part of the app): resets the in-process
 * backend of a run (Firestore, Realtime Database, Storage, Auth, Remote Config, Messaging, the
 * Cloud Functions stand-in's records) and signs a user in as the sign-in flow would.
 */
public final class Backend {
    private Backend() {}

    /** Empties every stand-in store and forgets the signed-in user and the recorded calls. */
    public static void reset() {
        StandIn.resetAll();
        FunctionsServer.reset();
    }

    /** Signs in (creating when unknown) the account with this uid, as through the given provider ("google.com", "password", "facebook.com"). */
    public static FirebaseUser signIn(String uid, String email, String providerId) {
        return FirebaseAuth.signInStandIn(uid, email, providerId);
    }
}
