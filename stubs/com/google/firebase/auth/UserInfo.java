// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth is not served here).
package com.google.firebase.auth;

import android.net.Uri;

/** Stand-in for com.google.firebase.auth.UserInfo. */
public interface UserInfo {
    String getUid();
    String getProviderId();
    String getDisplayName();
    Uri getPhotoUrl();
    String getEmail();
    String getPhoneNumber();
    boolean isEmailVerified();
}
