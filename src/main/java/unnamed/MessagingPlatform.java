/*
 * Names the messaging platform, with UNKNOWN as the only value besides Android Firebase.
 */
package unnamed;

public enum MessagingPlatform {
    UNKNOWN,
    ANDROID_FIREBASE
}
