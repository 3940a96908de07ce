/*
 * The no-argument constructor sets kind 0 and owns an empty listener ArrayList sized for three
 * entries. The other constructor sets kind 1 and keeps the given adapter object. In kind 0, every
 * callback walks the list in order and passes the same arguments to each listener. In kind 1, a
 * scroll-state change or a selection calls b(false) on the adapter object, and scroll offsets go
 * to the superclass. kind is final, so an instance never switches modes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Depending on {@code kind}, either dispatches page change events to a list of registered
 * {@link PageChangeListener}s or notifies an adapter helper.
 */
public final class PageChangeCallbackDispatcher extends PageChangeListener {
    public final int kind;
    public final Object target;

    public PageChangeCallbackDispatcher() {
        super();
        kind = 0;
        target = new ArrayList(3);
    }

    @Override
    public final void onPageScrollStateChanged(int newState) {
        int i = kind;
        Object obj = target;
        switch (i) {
            case 0:
                try {
                    ArrayList arrayList = (ArrayList) obj;
                    // Size is read once before the loop. A ConcurrentModificationException thrown
                    // during dispatch is reported through Errors and ends this dispatch, so
                    // listeners after the failing one miss this event.
                    int size = arrayList.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        ((PageChangeListener) arrayList.get(i2)).onPageScrollStateChanged(newState);
                    }
                    return;
                } catch (ConcurrentModificationException e) {
                    Errors.report("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                    return;
                }
            // Any kind other than 0 treats target as the adapter object; the new state or position
            // value itself is not passed on.
            default:
                ((androidx.viewpager2.adapter.c) obj).b(false);
                return;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        switch (kind) {
            case 0:
                try {
                    ArrayList arrayList = (ArrayList) target;
                    int size = arrayList.size();
                    for (int i = 0; i < size; i++) {
                        ((PageChangeListener) arrayList.get(i)).onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                    return;
                } catch (ConcurrentModificationException e) {
                    Errors.report("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                    return;
                }
            default:
                // Kind 1 has no adapter action for scroll offsets and leaves them to
                // PageChangeListener's own onPageScrolled.
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                return;
        }
    }

    @Override
    public final void onPageSelected(int position) {
        int i = kind;
        Object obj = target;
        switch (i) {
            case 0:
                try {
                    ArrayList arrayList = (ArrayList) obj;
                    int size = arrayList.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        ((PageChangeListener) arrayList.get(i2)).onPageSelected(position);
                    }
                    return;
                } catch (ConcurrentModificationException e) {
                    Errors.report("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                    return;
                }
            default:
                ((androidx.viewpager2.adapter.c) obj).b(false);
                return;
        }
    }

    public PageChangeCallbackDispatcher(androidx.viewpager2.adapter.c adapterHelper) {
        super();
        this.kind = 1;
        this.target = adapterHelper;
    }
}
