/*
 * Helpers around Google Sign-In. One builds an explicit intent that opens SignInHubActivity inside
 * the calling app's own package, carrying a SignInConfiguration. The other clears stored sign-in
 * state.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.Iterator;
import java.util.Set;

public abstract class SignInUtils {
    public static final TaggedLogger logger;

    static {
        logger = new TaggedLogger("GoogleSignInCommon");
    }

    public static Intent getSignInIntent2(final Context ctx, final GoogleSignInOptions googleSignInOptions) {
        SignInUtils.logger.logDebug("getSignInIntent()", new Object[0]);
        final SignInConfiguration authApiSignInConfig = new SignInConfiguration(ctx.getPackageName(), googleSignInOptions);
        final Intent setPackage = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        setPackage.setPackage(ctx.getPackageName());
        setPackage.setClass(ctx, SignInHubActivity.class);
        final Bundle extras = new Bundle();
        // The config is nested: a Bundle holding the parcelable under "config" is itself stored as
        // the intent extra "config".
        extras.putParcelable("config", authApiSignInConfig);
        setPackage.putExtra("config", extras);
        return setPackage;
    }

    public static void signOutAll(final Context context) {
        // The PairSource store is cleared before the accounts are checked.
        PairSource.getInstance(context).clear();
        final Set accounts = SignInAccount.all;
        synchronized (accounts) {
        }
        final Iterator iterator = accounts.iterator();
        // SignInLogger is reset only when no account is tracked; if any exists, an error is logged
        // and the reset is skipped.
        if (!iterator.hasNext()) {
            SignInLogger.reset();
            return;
        }
        ((SignInAccount) iterator.next()).getClass();
        Log2.rootTree.e("Error");
    }
}
