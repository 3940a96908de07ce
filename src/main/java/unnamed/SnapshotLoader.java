/*
 * Builds cache entries keyed by app id from the owner's config map. It returns the owner's
 * snapshot for that id, or null when no usable config is stored.
 */
package unnamed;

import android.text.TextUtils;

import com.google.android.gms.internal.measurement.zzb;
import com.google.android.gms.internal.measurement.zzfi;

import java.util.Map;

public final class SnapshotLoader extends CacheBase {
    public final ConfigStore owner;

    public SnapshotLoader(ConfigStore configStore) {
        // Passes 20 to CacheBase.
        super(20);
        this.owner = configStore;
    }

    @Override
    public final Object create(Object key) {
        String appId = (String)key;
        Preconditions2.checkNotEmpty(appId);
        // The owner must be initialized before its config map is read.
        this.owner.checkInitialized();
        ConfigMap container = this.owner.configs;
        Preconditions2.checkNotEmpty(appId);
        if (!TextUtils.isEmpty(appId)) {
            zzfi.zzd config = (zzfi.zzd)container.get(appId);
            // A snapshot is returned only for a stored config whose zza() is nonzero; a missing id
            // or a zero value yields null.
            if (config != null && config.zza() != 0) {
                // A config still present in the map is cached through cacheConfig; otherwise
                // loadConfig fetches it.
                if (container.containsKey(appId) && container.get(appId) != null) {
                    this.owner.cacheConfig(appId, (zzfi.zzd)container.get(appId));
                } else {
                    this.owner.loadConfig(appId);
                }

                // Reads the entry back from the owner's snapshot cache after cacheConfig or
                // loadConfig has run; an id missing there gives null.
                Map snapshot = this.owner.snapshotCache.snapshot();
                return (zzb)snapshot.get(appId);
            }
        }

        return null;
    }
}
