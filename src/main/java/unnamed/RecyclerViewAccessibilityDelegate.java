/*
 * Accessibility delegate for a RecyclerView that first lets its base handle event setup, node info
 * and actions, then hands the same calls to the view's layout manager. The layout manager is
 * skipped whenever recyclerView.P() is true or no layout manager is attached. It also owns the
 * item delegate used for child views.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAccessibilityDelegate extends AccessibilityDelegateWrapper {
    public final RecyclerView recyclerView;
    public final RecyclerItemAccessibilityDelegate itemDelegate;

    public RecyclerViewAccessibilityDelegate(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This runs before itemDelegate is assigned, so the base getItemDelegate returns null and
        // a new RecyclerItemAccessibilityDelegate is created. Only a subclass override that
        // returns its own RecyclerItemAccessibilityDelegate is reused.
        AccessibilityDelegateWrapper c = getItemDelegate();
        if (c != null && (c instanceof RecyclerItemAccessibilityDelegate)) {
            this.itemDelegate = (RecyclerItemAccessibilityDelegate) c;
        } else {
            this.itemDelegate = new RecyclerItemAccessibilityDelegate(this);
        }
    }

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        if (host instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) host;
            // The check reads the stored recyclerView rather than host. While P() is true, the
            // event keeps only what super set.
            if (recyclerView.P()) {
                return;
            }
            if (rv.getLayoutManager() != null) {
                rv.getLayoutManager().Y(event);
            }
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, NodeInfoWrapper info) {
        // The wrapped platform node info goes to originalDelegate first, so the layout manager
        // adds its part on top of the base info.
        originalDelegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
        if (recyclerView.P() || recyclerView.getLayoutManager() == null) {
            return;
        }
        // The layout manager receives fields of the RecyclerView it holds, together with the
        // wrapper info.
        androidx.recyclerview.widget.e layoutManager = recyclerView.getLayoutManager();
        RecyclerView attached = layoutManager.b;
        layoutManager.Z(attached.c, attached.z0, info);
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The layout manager is asked only when the base delegate did not handle the action.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }
        if (recyclerView.P() || recyclerView.getLayoutManager() == null) {
            return false;
        }
        return recyclerView.getLayoutManager().m0(action, args);
    }

    /**
     * Overridable; whatever an override returns during construction decides which item delegate is
     * kept.
     */
    public AccessibilityDelegateWrapper getItemDelegate() {
        return itemDelegate;
    }
}
