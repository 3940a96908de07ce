// Stand-in for FirebaseUI Auth's check of which provider SDKs are on the class path. No Facebook
// login SDK (com.facebook) is here: Facebook is a provider entry of the AuthUI stand-in
// (IdpConfig.FacebookBuilder), and its KickoffActivity signs in through the Firebase Auth
// stand-in whichever provider is listed; the flag says available so the app lists Facebook.
package com.firebase.ui.auth.util.data;

public final class ProviderAvailability {
    public static final boolean IS_FACEBOOK_AVAILABLE = true;

    private ProviderAvailability() {
    }
}
