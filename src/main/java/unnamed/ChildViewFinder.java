/*
 * Looks up child views by id, using a delegate source while it reports having a view and otherwise
 * falling back to the host's own lookup.
 */
package unnamed;

import android.view.View;

public final class ChildViewFinder extends ChildViewSource {

    public final androidx.fragment.app.g host;

    public final ChildViewSource delegate;

    public ChildViewFinder(androidx.fragment.app.g host, ChildViewSource delegate) {
        this.host = host;
        this.delegate = delegate;
    }

    @Override
    public final View findViewById(int id) {
        ChildViewSource source = this.delegate;
        return source.hasView() ? source.findViewById(id) : host.onFindViewById(id);
    }

    @Override
    public final boolean hasView() {
        // Reports a view when either side has one, which matches the fallback order of
        // findViewById.
        return this.delegate.hasView() || this.host.onHasView();
    }
}
