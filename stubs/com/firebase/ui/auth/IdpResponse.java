// Stand-in for FirebaseUI Auth's IdpResponse: what a finished sign-in reports to its caller.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA = "com.firebase.ui.auth.idpResponse";
    private final String providerType;
    private final String email;
    private final boolean newUser;

    public IdpResponse(String providerType, String email, boolean newUser) {
        this.providerType = providerType;
        this.email = email;
        this.newUser = newUser;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA + ".provider")) {
            return null;
        }
        return new IdpResponse(data.getStringExtra(EXTRA + ".provider"), data.getStringExtra(EXTRA + ".email"),
                data.getBooleanExtra(EXTRA + ".newUser", false));
    }

    /**
     * Stores the fields as three separate extras, where FirebaseUI puts the whole response in one
     * Parcelable extra. Only fromResultIntent here reads them back.
     */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA + ".provider", providerType).putExtra(EXTRA + ".email", email)
                .putExtra(EXTRA + ".newUser", newUser);
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }

    public boolean isNewUser() {
        return newUser;
    }
}
