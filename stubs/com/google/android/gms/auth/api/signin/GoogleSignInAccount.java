// Stand-in for play-services-auth's GoogleSignInAccount (play-services-auth is served, but Google
// sign-in needs Play services and Google's servers, which are not on these machines): the Google
// account that the stand-in sign-in remembers.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() { return id; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    /**
     * Gives the whole display name, where Google's account gives only the given name.
     */
    public String getGivenName() { return displayName; }

    public String getFamilyName() { return null; }

    public String getIdToken() { return idToken; }

    public String getServerAuthCode() { return null; }

    public Uri getPhotoUrl() { return null; }

    public Account getAccount() { return email == null ? null : new Account(email, "com.google"); }

    public Set<Scope> getGrantedScopes() { return new HashSet<>(grantedScopes); }

    /**
     * Returns the granted scopes, not the requested ones. isExpired always answers false, unlike
     * Google's account, whose expiry is time-based.
     */
    public Set<Scope> getRequestedScopes() { return new HashSet<>(grantedScopes); }

    public boolean isExpired() { return false; }

    void grant(Scope... scopes) {
        for (Scope s : scopes) grantedScopes.add(s);
    }
}
