// Stand-in for com.google.firebase.auth.EmailAuthProvider (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.EmailAuthProvider. */
public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";
    public static final String EMAIL_PASSWORD_SIGN_IN_METHOD = "password";
    public static final String EMAIL_LINK_SIGN_IN_METHOD = "emailLink";

    public static AuthCredential getCredential(String email, String password) {
        // Null or empty arguments pass here, unlike the SDK, which throws for them.
        return new EmailAuthCredential(email, password);
    }

    static final class EmailAuthCredential extends AuthCredential {
        EmailAuthCredential(String email, String password) { super(PROVIDER_ID, EMAIL_PASSWORD_SIGN_IN_METHOD, email, password); }
    }
}
