/*
 * When the boolean flag zzlj is on, parses the string flag zzlo into a map keyed by preference
 * file names. It then attaches one change listener per file and records a snapshot of the map. The
 * per-name registry stops a file from being registered twice across calls. Both the registry and
 * the snapshot list are guarded by this object's lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.internal.ads.zzbbz;
import com.google.android.gms.internal.ads.zzbci;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public final class FlagPreferenceManager {
    public final Context context;
    public final ArrayList observers;
    /**
     * Maps each preference file name to its listener. SharedPreferences keeps listeners only
     * weakly, so this map is what keeps them alive.
     */
    public final HashMap preferenceListeners;

    public FlagPreferenceManager(Context context) {
        this.preferenceListeners = new HashMap();
        this.observers = new ArrayList();
        this.context = context;
    }

    public final void registerPreferenceListeners() {
        final zzbbz zzlj = zzbci.zzlj;
        final AdsSingletons singletons = AdsSingletons.instance;
        if (((Boolean) singletons.flags.zzd(zzlj)).booleanValue()) {
            final AdsUtil util = AdsProviders.instance.util;
            final zzbbz zzlo = zzbci.zzlo;
            final HashMap preferenceNames = AdsUtil.parseKeyMap((String) singletons.flags.zzd(zzlo));
            for (final String s : (Set<String>) preferenceNames.keySet()) {
                // Locking per name keeps the check and the put atomic, so concurrent calls cannot
                // register one file twice.
                synchronized (this) {
                    if (this.preferenceListeners.containsKey(s)) {
                        continue;
                    }
                    SharedPreferences sharedPreferences;
                    // The reserved name __default__ selects the context's default preferences; any
                    // other name opens that file in private mode 0.
                    if (Objects.equals(s, "__default__")) {
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                    }
                    else {
                        sharedPreferences = this.context.getSharedPreferences(s, 0);
                    }
                    final PreferenceFlagListener listener = new PreferenceFlagListener(this, s);
                    this.preferenceListeners.put(s, listener);
                    sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
                }
            }
            // Added on every call where the flag is on, even when every name was already
            // registered, so repeated calls add further snapshots.
            this.addSnapshot(new FlagSnapshot(preferenceNames));
        }
    }

    public final synchronized void addSnapshot(final FlagSnapshot snapshot) {
        this.observers.add((Object)snapshot);
    }
}
