// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.StandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served): accounts,
 * sign-in, sign-out, id tokens with custom claims and the auth-state / id-token listeners, all
 * in-process. Listeners are called on the main looper, as Firebase does.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private String languageCode;

    private FirebaseAuth(FirebaseApp app) { this.app = app; }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth(FirebaseApp.getInstance());
        return instance;
    }

    /**
     * The app argument is ignored, and every call returns the one default instance.
     */
    public static FirebaseAuth getInstance(FirebaseApp app) { return getInstance(); }

    public FirebaseApp getApp() { return app; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /** As InternalAuthProvider.getUid(): the signed-in user's uid, or null. */
    public String getUid() {
        FirebaseUser u = currentUser;
        return u == null ? null : u.getUid();
    }

    /** As InternalAuthProvider.getAccessToken(): the id token of the signed-in user. */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser u = currentUser;
        return u == null ? Tasks.forException(new com.google.firebase.internal.api.FirebaseNoSignedInUserException("Please sign in before trying to get a token."))
                : u.getIdToken(forceRefresh);
    }

    public String getLanguageCode() { return languageCode; }

    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }

    public void useAppLanguage() { languageCode = java.util.Locale.getDefault().getLanguage(); }

    // ------------------------------------------------------------------ listeners

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        StandIn.MAIN.execute(() -> {
            if (authStateListeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) { authStateListeners.remove(listener); }

    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
        StandIn.MAIN.execute(() -> {
            if (idTokenListeners.contains(listener)) listener.onIdTokenChanged(this);
        });
    }

    public void removeIdTokenListener(IdTokenListener listener) { idTokenListeners.remove(listener); }

    private void notifyAuthState() {
        for (AuthStateListener l : authStateListeners) StandIn.MAIN.execute(() -> l.onAuthStateChanged(this));
        notifyIdToken();
    }

    void notifyIdToken() {
        for (IdTokenListener l : idTokenListeners) StandIn.MAIN.execute(() -> l.onIdTokenChanged(this));
    }

    // ------------------------------------------------------------------ sign-in

    private Task<AuthResult> signIn(AuthStore.Account account, boolean isNew, AuthCredential credential) {
        account.lastSignIn = System.currentTimeMillis();
        FirebaseUser user = new FirebaseUser(this, account);
        user.getIdToken(false); // a sign-in comes with the user's first id token
        boolean changed = currentUser == null || !currentUser.getUid().equals(account.uid);
        currentUser = user;
        if (changed) notifyAuthState();
        else notifyIdToken();
        String provider = account.providerId;
        AdditionalUserInfo info = new AdditionalUserInfo() {
            public String getProviderId() { return provider; }
            public Map<String, Object> getProfile() { return new HashMap<>(); }
            public String getUsername() { return null; }
            public boolean isNewUser() { return isNew; }
        };
        return Tasks.forResult(new AuthResult() {
            public FirebaseUser getUser() { return user; }
            public AdditionalUserInfo getAdditionalUserInfo() { return info; }
            public AuthCredential getCredential() { return credential; }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Null or empty arguments go on to the lookup and fail as user-not-found, whereas the SDK
        // throws IllegalArgumentException for them.
        AuthStore.Account a = AuthStore.byEmail(email);
        if (a == null)
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
        if (a.password == null || !a.password.equals(password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        a.providerId = EmailAuthProvider.PROVIDER_ID;
        return signIn(a, false, null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An address counts as bad only when it has no @; no fuller format check is made.
        if (email == null || !email.contains("@"))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters"));
        if (AuthStore.byEmail(email) != null)
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.").withEmail(email));
        AuthStore.Account a = AuthStore.create(null, email, EmailAuthProvider.PROVIDER_ID);
        a.password = password;
        return signIn(a, true, null);
    }

    /** The stand-in sign-in flows put the account's e-mail in the credential's token. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof EmailAuthProvider.EmailAuthCredential)
            return signInWithEmailAndPassword(credential.identity, credential.secret);
        // No provider token is verified: an identity with an @ is matched to an account by e-mail,
        // and any other identity makes a new account on each call.
        String identity = credential.identity;
        if (identity == null || identity.isEmpty())
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."));
        String email = identity.contains("@") ? identity : null;
        AuthStore.Account a = email != null ? AuthStore.byEmail(email) : null;
        boolean isNew = false;
        if (a == null) {
            a = AuthStore.create(null, email, credential.getProvider());
            isNew = true;
        } else {
            a.providerId = credential.getProvider();
        }
        return signIn(a, isNew, credential);
    }

    public Task<AuthResult> signInAnonymously() {
        // A new anonymous account is made on every call, even when an anonymous user is already
        // signed in, whereas the SDK returns that user instead.
        return signIn(AuthStore.create(null, null, "anonymous"), true, null);
    }

    /** The custom token is the uid of the account (created when unknown). */
    public Task<AuthResult> signInWithCustomToken(String token) {
        // The token is not parsed or verified, and its text is used as the uid, so signing in
        // twice with the same string gives the same account.
        AuthStore.Account a;
        boolean isNew = false;
        synchronized (AuthStore.class) {
            a = AuthStore.accounts.get(token);
            if (a == null) {
                a = AuthStore.create(token, null, "custom");
                isNew = true;
            }
        }
        return signIn(a, isNew, null);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // No mail is sent; whether the e-mail has an account decides the result.
        return AuthStore.byEmail(email) != null ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyAuthState();
    }

    // ------------------------------------------------------------------ stand-in only (tests, launcher, functions server)

    /** Forgets all accounts, tokens and listeners. */
    public static synchronized void resetStandIn() {
        AuthStore.reset();
        if (instance != null) {
            instance.currentUser = null;
            instance.authStateListeners.clear();
            instance.idTokenListeners.clear();
        }
    }

    /** Signs in the account with this uid (created when unknown) as if through the given provider. */
    public static FirebaseUser signInStandIn(String uid, String email, String providerId) {
        AuthStore.Account a;
        boolean isNew = false;
        synchronized (AuthStore.class) {
            a = AuthStore.accounts.get(uid);
            if (a == null) {
                a = AuthStore.create(uid, email, providerId);
                isNew = true;
            }
            a.email = email;
            a.providerId = providerId;
        }
        getInstance().signIn(a, isNew, null);
        return getInstance().getCurrentUser();
    }

    /** Sets the custom claims of an account (as the Admin SDK does); they show in the next id token. */
    public static void setCustomClaimsStandIn(String uid, Map<String, Object> claims) {
        synchronized (AuthStore.class) {
            AuthStore.Account a = AuthStore.accounts.get(uid);
            if (a != null) a.customClaims = claims == null ? new HashMap<>() : new HashMap<>(claims);
        }
    }

    public static Map<String, Object> getCustomClaimsStandIn(String uid) {
        synchronized (AuthStore.class) {
            AuthStore.Account a = AuthStore.accounts.get(uid);
            return a == null ? null : new HashMap<>(a.customClaims);
        }
    }

    /** Verifies an id token issued here (as the Admin SDK does): its claims, or null. */
    public static Map<String, Object> verifyIdTokenStandIn(String idToken) {
        return AuthStore.verify(idToken);
    }
}
