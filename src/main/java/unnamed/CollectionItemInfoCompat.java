/*
 * Holds a platform accessibility collection item descriptor, built either from an existing
 * descriptor or through the static factory.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public final class CollectionItemInfoCompat {

    /**
     * Typed as Object, so callers must cast it back to AccessibilityNodeInfo.CollectionItemInfo
     * before use.
     */
    public final Object collectionItemInfo;

    public CollectionItemInfoCompat(AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo) {
        this.collectionItemInfo = collectionItemInfo;
    }

    /**
     * Passes all six arguments in order to the platform obtain call and wraps its result.
     */
    public static CollectionItemInfoCompat obtain(int rowIndex, int rowSpan,
                                                  int columnIndex, int columnSpan, boolean heading, boolean selected) {
        return new CollectionItemInfoCompat(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex,
                columnSpan, heading, selected));
    }


}
