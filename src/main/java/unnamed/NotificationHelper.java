/*
 * Static wrappers over newer Android APIs for notification channels, broadcast lookup, audio
 * focus, audio tracks and job constraints. Both channel factories create channels with high
 * importance, and the group setters attach a channel to one of three fixed group ids.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

public abstract class NotificationHelper {

    /**
     * Same as createNotificationChannel; both use IMPORTANCE_HIGH, which lets notifications make
     * sound and show as heads-up.
     */
    public static NotificationChannel createDefaultNotificationChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createNotificationChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The group ids carry numeric prefixes: 00 for motion, 10 for battery and 20 for common.
     */
    public static void setCommonGroup(NotificationChannel notificationChannel) {
        notificationChannel.setGroup("20_notif_channels_group_common");
    }

    public static void setBatteryGroup(NotificationChannel notificationChannel) {
        notificationChannel.setGroup("10_notif_channels_group_batt");
    }

    public static void setMotionGroup(NotificationChannel notificationChannel) {
        notificationChannel.setGroup("00_notif_channels_group_motion");
    }

    /**
     * With a null receiver nothing is registered; the call only returns the current sticky
     * broadcast that matches the filter, or null if there is none.
     */
    public static Intent registerNullReceiver(
            Context context, IntentFilter receiverFilter) {
        return context.registerReceiver(
                /* receiver= */ null, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void enableLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void setLightColorRed(NotificationChannel notificationChannel) {
        notificationChannel.setLightColor(Color.RED);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    /**
     * AUDIOFOCUS_GAIN asks for focus of unknown duration.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Releases the focus obtained with this same request object.
     */
    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static void noOp() {
    }

    /**
     * Returns the same builder so calls can be chained.
     */
    public static AudioTrack.Builder setLowLatencyPerformanceMode(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    /**
     * When the flag is true, the job does not run while the battery is low.
     */
    public static void requireBatteryNotLow(JobInfo.Builder builder, boolean requireBatteryNotLow) {
        builder.setRequiresBatteryNotLow(requireBatteryNotLow);
    }

    public static void requireStorageNotLow(JobInfo.Builder builder, boolean requireStorageNotLow) {
        builder.setRequiresStorageNotLow(requireStorageNotLow);
    }


}
