/*
 * Declares one callback per lifecycle stage, from creation to destruction, each receiving the
 * event that triggered it.
 */
package unnamed;

/**
 * An observer for lifecycle events.
 */

public interface LifecycleListener extends LifecycleObserver {

    void onCreate(LifecycleEvent event);

    void onStart(LifecycleEvent event);

    void onResume(LifecycleEvent event);

    void onPause(LifecycleEvent event);

    void onStop(LifecycleEvent event);

    void onDestroy(LifecycleEvent event);

}
