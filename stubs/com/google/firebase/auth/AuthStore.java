// Stand-in internals (firebase-auth is not served here): the in-process backend store behind the stand-in classes of com.google.firebase.auth.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in internals: the accounts of the in-process Auth backend (uid, e-mail, password,
 * provider, custom claims) and the id tokens it has issued.
 */
final class AuthStore {
    private AuthStore() {}

    static final class Account {
        final String uid;
        String email;
        String password;
        String displayName;
        String providerId;
        android.net.Uri photoUrl;
        final long created = System.currentTimeMillis();
        long lastSignIn;
        Map<String, Object> customClaims = new HashMap<>();

        Account(String uid, String email, String providerId) {
            this.uid = uid;
            this.email = email;
            this.providerId = providerId;
        }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>(); // id token -> uid

    static synchronized void reset() {
        accounts.clear();
        tokens.clear();
    }

    static synchronized Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    static synchronized Account create(String uid, String email, String providerId) {
        Account a = new Account(uid != null ? uid : newUid(), email, providerId);
        accounts.put(a.uid, a);
        return a;
    }

    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /** Issues an unsigned JWT with the standard Firebase claims plus the account's custom claims. */
    static synchronized GetTokenResult issueToken(Account a) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        // The issuer and audience carry a fixed project id, not the app's.
        claims.put("iss", "https://securetoken.google.com/stand-in");
        claims.put("aud", "stand-in");
        claims.put("auth_time", a.lastSignIn / 1000);
        claims.put("user_id", a.uid);
        claims.put("sub", a.uid);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (a.email != null) claims.put("email", a.email);
        Map<String, Object> firebase = new LinkedHashMap<>();
        firebase.put("sign_in_provider", a.providerId);
        claims.put("firebase", firebase);
        claims.putAll(a.customClaims);
        // The header declares no algorithm and the third part is random text, not a signature;
        // real ID tokens are RS256-signed.
        String header = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}");
        String payload = b64(new JSONObject(claims).toString());
        String token = header + "." + payload + "." + b64(UUID.randomUUID().toString());
        tokens.put(token, a.uid);
        return new GetTokenResult(token, claims);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Claims of an id token issued here, or null. */
    static synchronized Map<String, Object> verify(String token) {
        // A token passes only if it is in the issued map and its account still exists; the exp
        // claim is never checked, whereas the Admin SDK checks the signature and rejects expired
        // tokens.
        String uid = tokens.get(token);
        if (uid == null || !accounts.containsKey(uid)) return null;
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(payload);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, json.get(k));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
