package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

/**
 * The app's default shared preferences, and the one-time inflation of a preference XML that
 * writes its android:defaultValue entries into them (androidx.preference does the work).
 */
public class PreferencesProvider {
    /** The preferences file the inflated defaults go to; null means the default file. */
    public String preferencesName;
    /** Preferences already opened for preferencesName; null opens them on demand. */
    public SharedPreferences sharedPreferences;
    private final Context context;

    public PreferencesProvider(Context context) {
        this.context = context;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferencesName(Context context) {
        // This is the file name PreferenceManager.getDefaultSharedPreferences uses, so the
        // defaults land where getPreferences reads.
        return context.getPackageName() + "_preferences";
    }

    /**
     * Inflates the preference XML; every preference in it that has no stored value yet stores its
     * default value in the preferences named preferencesName.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        // A new manager for each call keeps the name and mode set below out of every other
        // manager.
        PreferenceManager manager = new PreferenceManager(context);
        // The name comes from the constructor's context, while inflation uses the context passed
        // in.
        manager.setSharedPreferencesName(preferencesName != null ? preferencesName : getPreferencesName(this.context));
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        return manager.inflateFromResource(context, resId, root);
    }
}
