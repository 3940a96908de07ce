/*
 * Holds two static helpers, each making one spatialization call on a given
 * AudioAttributes.Builder: one marks the content as not spatialized, and the other selects
 * automatic spatialization behaviour.
 */
package unnamed;

import android.media.AudioAttributes;

public abstract class AudioAttributesHelper {

    public static void setSpatializationDisabled(AudioAttributes.Builder builder) {
        builder.setIsContentSpatialized(false);
    }

    public static void setSpatializationAuto(AudioAttributes.Builder builder) {
        builder.setSpatializationBehavior(AudioAttributes.SPATIALIZATION_BEHAVIOR_AUTO);
    }
}
