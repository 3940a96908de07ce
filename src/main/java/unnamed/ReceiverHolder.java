/*
 * Serves as the base for several helpers whose two untyped fields change meaning with the
 * constructor and the methods used. receiver holds a Context or a FilterReceiver, and host holds a
 * DelegateHost, a list of ViewDimensions or a CompactMap. register and unregister manage a
 * broadcast receiver through the DelegateHost's context, using the filter from createFilter.
 * wrapMenuItem caches one MenuItemWrapper per CompatMenuItem.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import java.util.ArrayList;

public abstract class ReceiverHolder {
    public Object receiver;
    public Object host;

    public ReceiverHolder() {
    }

    /**
     * Fills host with numElements fresh ViewDimensions. A count of zero or less leaves an empty
     * list.
     */
    public ReceiverHolder(int numElements) {
        this.host = new ArrayList<Object>();
        for (int i = 0; i < numElements; i++) {
            ((ArrayList)host).add(new ViewDimensions());
        }
    }

    public ReceiverHolder(Context applicationContext) {
        this.receiver = applicationContext;
    }

    public ReceiverHolder(DelegateHost webViewActivity) {
        this.host = webViewActivity;
    }

    /**
     * Maps value into a fraction of range starting at offset. For example, value 15, offset 5 and
     * range 20 give 10 / 20 = 0.5. A range of 0 yields infinity or NaN, since the division is in
     * float.
     */
    public static float fraction(int value, int offset, int range) {
        return (float) (value - offset) / range;
    }

    public abstract void dispatchEvent(InitializedEvent eventInitialized);

    public abstract IntentFilter createFilter();

    public abstract void handleResult(RewardEarnedListener rewardEarnedListener);

    public abstract void resume();

    public abstract void pause();

    public abstract void begin();

    public abstract void finish();

    public abstract void release();

    public abstract void reset();

    public abstract String getLabel();

    public abstract int getState();

    /**
     * Requires host to be a DelegateHost. An IllegalArgumentException from a receiver that is no
     * longer registered is swallowed, and receiver is cleared in both cases.
     */
    public void unregister() {
        FilterReceiver broadcastReceiver = (FilterReceiver)this.receiver;
        if (broadcastReceiver != null) {
            try {
                ((DelegateHost)this.host).context.unregisterReceiver(broadcastReceiver);
            }
            catch (IllegalArgumentException ignored) {
                //it's no longer registered.
            }
            this.receiver = null;
        }
    }

    public void register() {
        // Unregisters first so the same receiver is never registered twice.
        this.unregister();
        final IntentFilter intentFilter = this.createFilter();
        // A filter with no actions leaves the holder unregistered.
        if (intentFilter.countActions() == 0) {
            return;
        }
        if ((FilterReceiver)this.receiver == null) {
            this.receiver = new FilterReceiver(this, 1);
        }
        ((DelegateHost)this.host).context.registerReceiver((FilterReceiver)this.receiver, intentFilter);
    }

    /**
     * Items that are not CompatMenuItem come back unchanged. Otherwise the same wrapper is
     * returned for repeated calls with the same item, and receiver must hold the Context used to
     * build it.
     */
    public MenuItem wrapMenuItem(final MenuItem menuItem) {
        if (!(menuItem instanceof CompatMenuItem)) {
            return menuItem;
        }
        final CompatMenuItem compatItem = (CompatMenuItem)menuItem;
        if (((CompactMap)this.host) == null) {
            this.host = new CompactMap(0);
        }
        MenuItem wrapper = (MenuItem) ((CompactMap)this.host).get(compatItem);
        if (wrapper == null) {
            wrapper = new MenuItemWrapper((Context)this.receiver, compatItem);
            ((CompactMap)this.host).put(compatItem, wrapper);
        }
        return wrapper;
    }
}
