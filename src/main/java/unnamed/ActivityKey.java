/*
 * Composite key that is equal to another only when the key values are equal and owner and activity
 * are the same instances. The hash uses only key, which stays consistent with equals.
 */
package unnamed;

import android.app.Activity;

public final class ActivityKey {
    public final Object key;
    public final CallbackTask owner;
    public final Activity activity;

    public ActivityKey(CallbackTask owner, Activity activity, Object key) {
        this.activity = activity;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ActivityKey) {
            ActivityKey other = (ActivityKey) obj;
            // key compares by value, while owner and activity compare by reference.
            if (other.key.equals(key) && other.owner == owner && other.activity == activity) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
