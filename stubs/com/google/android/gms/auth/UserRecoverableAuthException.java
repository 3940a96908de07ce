// Stand-in for play-services-auth's UserRecoverableAuthException (play-services-auth is served, but
// Google sign-in needs Play services and Google's servers, which are not on these machines): a
// token request the user can allow through the intent it carries.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
