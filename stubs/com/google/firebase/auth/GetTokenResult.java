// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth is not served here).
package com.google.firebase.auth;

import java.util.Collections;
import java.util.Map;

/** Stand-in for com.google.firebase.auth.GetTokenResult: the id token and the claims it carries. */
public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() { return token; }

    public Map<String, Object> getClaims() { return Collections.unmodifiableMap(claims); }

    private long seconds(String key) {
        Object v = claims.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public long getExpirationTimestamp() { return seconds("exp"); }

    public long getAuthTimestamp() { return seconds("auth_time"); }

    public long getIssuedAtTimestamp() { return seconds("iat"); }

    @SuppressWarnings("unchecked")
    public String getSignInProvider() {
        Object fb = claims.get("firebase");
        return fb instanceof Map ? (String) ((Map<String, Object>) fb).get("sign_in_provider") : null;
    }

    /**
     * Always null in this stub, unlike Firebase, which names the second factor when one was used.
     */
    public String getSignInSecondFactor() { return null; }
}
