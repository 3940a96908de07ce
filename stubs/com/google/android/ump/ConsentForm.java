// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only the members the app calls. Consent is "not required" here, so no form is shown.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
