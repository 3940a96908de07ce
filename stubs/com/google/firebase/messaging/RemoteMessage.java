// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is served, but it
// needs the FCM and installations servers, which are not on these machines, and would have to run
// beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for com.google.firebase.messaging.RemoteMessage (see above). */
public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle == null ? new Bundle() : bundle; }

    public String getFrom() { return bundle.getString("from"); }

    public String getTo() { return bundle.getString("google.to"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String k : bundle.keySet()) {
            if (k.startsWith("google.") || k.startsWith("gcm.") || k.equals("from") || k.equals("message_type") || k.equals("collapse_key")) continue;
            Object v = bundle.get(k);
            if (v instanceof String) data.put(k, (String) v);
        }
        return data;
    }

    public String getCollapseKey() { return bundle.getString("collapse_key"); }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() { return bundle.getString("message_type"); }

    public long getSentTime() {
        String v = bundle.getString("google.sent_time");
        try {
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getTtl() {
        String v = bundle.getString("google.ttl");
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getPriority() {
        String p = bundle.getString("google.delivered_priority");
        if ("high".equals(p)) return PRIORITY_HIGH;
        if ("normal".equals(p)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }

    public int getOriginalPriority() {
        String p = bundle.getString("google.original_priority");
        if ("high".equals(p)) return PRIORITY_HIGH;
        if ("normal".equals(p)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }

    /** The notification payload ("gcm.notification.*" keys), or null for a data-only message. */
    public Notification getNotification() {
        // A notification is returned here whenever a title or body key is present; the real class
        // returns one only when the bundle carries the notification flag (gcm.n.e set to "1"), so
        // a bundle with a title but no flag gives null there.
        return bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body") ? new Notification(bundle) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle bundle) {
            title = bundle.getString("gcm.notification.title");
            body = bundle.getString("gcm.notification.body");
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        @Override public String toString() { return "Notification{title=" + title + ", body=" + body + "}"; }
    }

    /** The bundle as FCM hands it to the messaging service. */
    public Bundle toBundleStandIn() { return new Bundle(bundle); }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) { bundle.putString("google.to", to); }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) { data.put(key, value); return this; }

        public Builder clearData() { data.clear(); return this; }

        public Builder setMessageId(String messageId) { bundle.putString("google.message_id", messageId); return this; }

        public Builder setMessageType(String messageType) { bundle.putString("message_type", messageType); return this; }

        public Builder setTtl(int ttl) { bundle.putString("google.ttl", String.valueOf(ttl)); return this; }

        public Builder setCollapseKey(String collapseKey) { bundle.putString("collapse_key", collapseKey); return this; }

        public RemoteMessage build() {
            Bundle b = new Bundle(bundle);
            for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
            // Stamps the build time as google.sent_time when none is set; the real Builder adds no
            // sent time, so getSentTime on a message it builds gives 0.
            if (!b.containsKey("google.sent_time")) b.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
            return new RemoteMessage(b);
        }
    }
}
