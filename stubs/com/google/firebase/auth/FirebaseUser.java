// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.api.FirebaseNoSignedInUserException;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for com.google.firebase.auth.FirebaseUser: a signed-in account of the in-process Auth backend. */
public class FirebaseUser implements UserInfo {
    final AuthStore.Account account;
    private final FirebaseAuth auth;

    FirebaseUser(FirebaseAuth auth, AuthStore.Account account) {
        this.auth = auth;
        this.account = account;
    }

    @Override
    public String getUid() { return account.uid; }

    /** As in Firebase: always "firebase"; the sign-in provider is in getProviderData() and the token. */
    @Override
    public String getProviderId() { return "firebase"; }

    @Override
    public String getDisplayName() { return account.displayName; }

    @Override
    public Uri getPhotoUrl() { return account.photoUrl; }

    @Override
    public String getEmail() { return account.email; }

    @Override
    public String getPhoneNumber() { return null; }

    /**
     * Derived from the provider alone in this stub, so only password accounts read as unverified,
     * unlike Firebase, which reports the account's actual verification state.
     */
    @Override
    public boolean isEmailVerified() { return !"password".equals(account.providerId); }

    public boolean isAnonymous() { return "anonymous".equals(account.providerId); }

    public String getTenantId() { return null; }

    public List<String> getProviders() {
        List<String> l = new ArrayList<>();
        if (!isAnonymous()) l.add(account.providerId);
        return l;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> l = new ArrayList<>();
        l.add(this);
        if (!isAnonymous()) l.add(new ProviderInfo());
        return l;
    }

    private final class ProviderInfo implements UserInfo {
        public String getUid() { return account.uid; }
        public String getProviderId() { return account.providerId; }
        public String getDisplayName() { return account.displayName; }
        public Uri getPhotoUrl() { return account.photoUrl; }
        public String getEmail() { return account.email; }
        public String getPhoneNumber() { return null; }
        public boolean isEmailVerified() { return FirebaseUser.this.isEmailVerified(); }
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            public long getLastSignInTimestamp() { return account.lastSignIn; }
            public long getCreationTimestamp() { return account.created; }
        };
    }

    private GetTokenResult cachedToken;

    /**
     * As in Firebase, the token is kept until it is near its expiry (5 minutes before) or a
     * refresh is forced; a fresh token carries the account's current custom claims.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!isLive()) return Tasks.forException(new FirebaseNoSignedInUserException("Please sign in before trying to get a token."));
        GetTokenResult result;
        synchronized (this) {
            if (forceRefresh || cachedToken == null || cachedToken.getExpirationTimestamp() - 300 < System.currentTimeMillis() / 1000)
                cachedToken = AuthStore.issueToken(account);
            result = cachedToken;
        }
        if (forceRefresh) auth.notifyIdToken();
        return Tasks.forResult(result);
    }

    private boolean isLive() {
        synchronized (AuthStore.class) {
            return AuthStore.accounts.get(account.uid) == account;
        }
    }

    public Task<Void> reload() {
        return isLive() ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
    }

    /**
     * Always succeeds in this stub, unlike Firebase, which can fail when the last sign-in is not
     * recent enough.
     */
    public Task<Void> delete() {
        synchronized (AuthStore.class) {
            AuthStore.accounts.remove(account.uid);
        }
        if (auth.getCurrentUser() != null && auth.getCurrentUser().getUid().equals(account.uid)) auth.signOut();
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.setName) account.displayName = request.displayName;
        if (request.setPhoto) account.photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }

    /**
     * Sends nothing and succeeds at once in this stub, unlike Firebase, which e-mails a
     * verification link.
     */
    public Task<Void> sendEmailVerification() { return Tasks.forResult(null); }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) { return auth.signInWithCredential(credential); }

    /**
     * Signs in again with the credential without checking that it belongs to this user, unlike
     * Firebase, which fails on a mismatch.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        Task<AuthResult> t = auth.signInWithCredential(credential);
        return t.isSuccessful() ? Tasks.forResult(null) : Tasks.forException(t.getException());
    }

    @Override
    public boolean equals(Object o) { return o instanceof FirebaseUser && ((FirebaseUser) o).account.uid.equals(account.uid); }

    @Override
    public int hashCode() { return account.uid.hashCode(); }
}
