// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private String email;
    private AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String code, String detailMessage) { super(code, detailMessage); }

    FirebaseAuthUserCollisionException withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() { return email; }

    /**
     * Always null in this stub, unlike Firebase, which can return a credential for the collision.
     */
    public AuthCredential getUpdatedCredential() { return updatedCredential; }
}
