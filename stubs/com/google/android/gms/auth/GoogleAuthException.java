// Stand-in for play-services-auth's GoogleAuthException (not served here): a token request failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
