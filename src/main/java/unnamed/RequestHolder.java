/*
 * Base for a pending request registered with a ServiceClient, carrying its request code, its
 * extras and an alive flag that invalidation clears.
 */
package unnamed;

import android.os.Bundle;

public abstract class RequestHolder {

    public final ServiceClient owner;
    public final ServiceClient source;
    public Boolean alive;
    public boolean finished;
    public final Bundle extras;
    public final int requestCode;

    public RequestHolder(final ServiceClient source, int requestCode, Bundle bundle) {
        this.source = source;
        // owner and source always refer to the same client.
        this.owner = source;

        alive=true;
        finished=false;
        this.requestCode=requestCode;
        this.extras = bundle;
    }

    public abstract void dispatch(Bundle2 result);
    public abstract boolean isActive();
    public final void unregister() {
        // Marks the holder invalid first, then removes it while holding the monitor of the
        // collection returned by getRequests.
        invalidate();
        ServiceClient owner=this.owner;
        synchronized (owner.getRequests()) {
            owner.getRequests().remove(this);
        }
    }

    public final void invalidate()
    {
        synchronized (this) {
            // Clearing happens under the holder's own monitor.
            alive=null;
        }
    }
}
