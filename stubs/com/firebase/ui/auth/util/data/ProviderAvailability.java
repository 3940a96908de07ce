// Stand-in for FirebaseUI Auth's check of which provider SDKs are on the class path: the
// Facebook login stand-in in stubs/com/facebook is.
package com.firebase.ui.auth.util.data;

public final class ProviderAvailability {
    public static final boolean IS_FACEBOOK_AVAILABLE = true;

    private ProviderAvailability() {
    }
}
