// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigException (firebase-config is not served here).
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

/** Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigException. */
public class FirebaseRemoteConfigException extends FirebaseException {
    public FirebaseRemoteConfigException(String detailMessage) { super(detailMessage); }
    public FirebaseRemoteConfigException(String detailMessage, Throwable cause) { super(detailMessage, cause); }
}
