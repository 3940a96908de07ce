// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only the members the app calls. Consent is "not required" here, so no form is shown.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /**
     * With consent not required there is no privacy options form: the listener (if any) hears
     * at once that the operation is invalid, as the SDK reports it.
     */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.")));
    }
}
