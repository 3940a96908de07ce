/*
 * Builds a TokenResult that holds the raw token string and the claims parsed from it.
 */
package unnamed;

import com.google.android.gms.internal.firebase_auth_api.zzxy;

import java.util.HashMap;
import java.util.Map;

public abstract class TokenResultFactory {
    public static final TaggedLogger logger = new TaggedLogger("GetTokenResultFactory");

    public static TokenResult createTokenResult(String str) {
        // The map starts empty, so a parse failure still yields a result with the token and no
        // claims.
        Map claims = new HashMap();
        try {
            claims = TokenClaimsParser.parseClaims(str);
        } catch (zzxy e) {
            TaggedLogger taggedLogger = logger;
            Object[] objArr = new Object[0];
            taggedLogger.logErrorWithException("Error parsing token claims", e, objArr);
        }
        TokenResult tokenResult = new TokenResult();
        tokenResult.token = str;
        tokenResult.claims = claims;
        return tokenResult;
    }
}
