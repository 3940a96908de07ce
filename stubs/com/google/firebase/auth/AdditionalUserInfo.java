// Stand-in for com.google.firebase.auth.AdditionalUserInfo (firebase-auth is not served here).
package com.google.firebase.auth;

import java.util.Map;

/** Stand-in for com.google.firebase.auth.AdditionalUserInfo. */
public interface AdditionalUserInfo {
    String getProviderId();
    Map<String, Object> getProfile();
    String getUsername();
    boolean isNewUser();
}
