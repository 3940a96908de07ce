// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (firebase-config is not served here).
package com.google.firebase.remoteconfig;

/** Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue. */
public interface FirebaseRemoteConfigValue {
    long asLong();
    double asDouble();
    String asString();
    byte[] asByteArray();
    boolean asBoolean();
    int getSource();
}
