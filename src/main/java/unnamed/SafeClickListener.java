/*
 * Click listener that first runs a wrapped listener and then logs the click through ClickLogger,
 * but only if InstrumentationGuard.guarded does not list this instance. A failure in either step
 * goes to recordError and does not propagate.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public final class SafeClickListener implements View.OnClickListener {
    public ClickTarget trackedElement;
    public WeakReference hostViewRef;
    public WeakReference targetViewRef;
    public View.OnClickListener wrappedListener;
    public boolean clickGuarded;

    @Override
    public final void onClick(View view) {
        if (!InstrumentationGuard.guarded.contains(this)) {
            try {
                View.OnClickListener listener = wrappedListener;
                if (listener != null) {
                    listener.onClick(view);
                }
                // Both views are held weakly; once either has been collected, the click is not
                // logged.
                View targetView = (View) targetViewRef.get();
                View hostView = (View) hostViewRef.get();
                if (targetView != null && hostView != null) {
                    // getClass() throws NullPointerException when trackedElement is null, and the
                    // catch below then records it.
                    trackedElement.getClass();
                    ClickLogger.logClick(trackedElement, targetView, hostView);
                }
            } catch (Throwable error) {
                InstrumentationGuard.recordError(this, error);
            }
        }
    }
}
