/*
 * Static wrappers for platform calls: one lets an activity show over the lock screen, and one
 * builds a DelegateLastClassLoader with forwardClassname as its dex path and original as parent.
 */
package unnamed;

import android.app.Activity;

import dalvik.system.DelegateLastClassLoader;

public abstract class ClassLoaderCompat {
    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static DelegateLastClassLoader createDelegateLoader(ClassLoader original, String forwardClassname) {
        return new DelegateLastClassLoader(forwardClassname, original);
    }

    public static void noOp() {
    }
}
