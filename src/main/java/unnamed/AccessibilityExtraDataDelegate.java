package unnamed;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps a node provider and reports no extra accessibility data for any node or key.
 */
public final class AccessibilityExtraDataDelegate extends NodeProviderWrapper {

    @Override
    public final void addExtraDataToAccessibilityNodeInfo(int i, AccessibilityNodeInfo info, String s, Bundle bundle) {
        // Only requires the wrapped provider to be present; no extra data is added.
        provider.getClass();
    }

    public AccessibilityExtraDataDelegate(NodeProvider provider) {
        super(provider);
    }
}
