// Stand-in for play-services-auth's GoogleAuthException (play-services-auth is served, but Google
// sign-in needs Play services and Google's servers, which are not on these machines): a token
// request failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
