/*
 * Holds the saved-state Bundle for a set of lazily created saved-state handle providers.
 * restoreState merges any earlier bundle with what the registry returns for the
 * SavedStateHandlesProvider key. saveState returns that bundle plus each registered entry's own
 * saved bundle under its key. The restored flag connects the two calls.
 */
package unnamed;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

public final class SavedStateController implements SavedStateProvider {
    public final Lazy3 handlesProvider;
    public Bundle savedState;
    public final SavedStateRegistryOwner registry;
    public boolean restored;

    public SavedStateController(SavedStateRegistryOwner savedStateRegistryOwner, StoreOwner storeOwner) {
        this.registry = savedStateRegistryOwner;
        this.handlesProvider = new Lazy3(new HandlesProviderFactory(storeOwner, 2));
    }

    /**
     * Runs only once per save cycle, because restored is set here and cleared only by saveState.
     * Registry values are added after the held bundle, so when both have the same key, the
     * registry's value wins.
     */
    public final void restoreState() {
        if (!this.restored) {
            Bundle restoredBundle = this.registry.a("androidx.lifecycle.internal.SavedStateHandlesProvider");
            Bundle bundle = new Bundle();
            Bundle bundle2 = this.savedState;
            if (bundle2 != null) {
                bundle.putAll(bundle2);
            }
            if (restoredBundle != null) {
                bundle.putAll(restoredBundle);
            }
            this.savedState = bundle;
            this.restored = true;
            // Forces the lazily created handles provider into existence
            OrderedRegistry orderedRegistry = (OrderedRegistry) this.handlesProvider.getValue();
        }
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        Bundle bundle2 = this.savedState;
        if (bundle2 != null) {
            bundle.putAll(bundle2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) ((OrderedRegistry) this.handlesProvider.getValue()).entries.entrySet()) {
            String str = (String) entry.getKey();
            Bundle saveState = ((SavedStateHandlesEntry) entry.getValue()).provider.saveState();
            // Entries whose saved bundle equals Bundle.EMPTY are skipped, so keys with nothing to
            // restore add no nested bundles.
            if (!Objects2.equalsNullable(saveState, Bundle.EMPTY)) {
                bundle.putBundle(str, saveState);
            }
        }
        // Clearing restored lets the next restoreState call merge again.
        this.restored = false;
        return bundle;
    }
}
