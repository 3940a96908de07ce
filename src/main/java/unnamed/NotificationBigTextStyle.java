/*
 * Applies a big-text expanded style to a platform Notification.Builder, using the inherited host
 * value as the expanded title and bigText as the body.
 */
package unnamed;

import android.app.Notification;

public final class NotificationBigTextStyle extends ReceiverHolder {

    /**
     * Text shown in the expanded notification.
     */
    public CharSequence bigText;

    @Override
    public final void dispatchEvent(NotificationBuilderData data) {
        Notification.Builder builder = (Notification.Builder) data.builder;

        // The style constructor attaches the style to the builder, so the result needn't be kept.
        new Notification.BigTextStyle(builder).
                setBigContentTitle((CharSequence) host).
                bigText(bigText);
    }

    @Override
    public final String getLabel() {
        return "androidx.core.app.NotificationCompat$BigTextStyle";
    }
}
