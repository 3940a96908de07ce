/*
 * Pairs a string tag with a weak reference to a view, so holding this object does not keep the
 * view alive.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public final class WeakViewHolder {
    public final WeakReference<View> viewRef;
    public final String tag;

    public WeakViewHolder(View view, String tag) {
        this.viewRef = new WeakReference<>(view);
        this.tag = tag;
    }


    public View getView() {
        // Returns null once the view has been garbage collected.
        return viewRef != null ? viewRef.get() : null;
    }
}
