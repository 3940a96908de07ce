/*
 * Drives a contextual action mode on an action bar. It owns a menu whose selections come back here
 * and go on to the callback's ActionModeCallback, and it forwards title, subtitle and custom view
 * to the bar's context view. The bar's actionMode field marks which wrapper is live, and finish
 * and invalidate act only while it points at this instance. finish either runs the destroy
 * callback at once or, while the bar is hidden, leaves this mode and its callback on the bar, then
 * clears callback so later menu events are ignored.
 */
package unnamed;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public final class ActionModeWrapper extends ActionMode implements MenuCallback {
    /**
     * Held weakly so the mode does not keep a removed view alive; getCustomView yields null once
     * the view is collected or if none was set.
     */
    public WeakReference customView;
    public final ActionBarController actionBar;
    public final Context context;
    public PairSource callback;
    public final ActionMenu menu;
    
    public ActionModeWrapper(final ActionBarController actionBar, final Context context, final PairSource callback) {
        this.actionBar = actionBar;
        this.context = context;
        this.callback = callback;
        final ActionMenu newMenu = new ActionMenu(context);
        newMenu.showMode = 1;
        this.menu = newMenu;
        // Registering this as the menu's callback routes item selections and mode changes into
        // onMenuItemSelected and onMenuModeChange.
        this.menu.callback = this;
    }
    
    @Override
    public void finish() {
        final ActionBarController bar = this.actionBar;
        // A wrapper whose mode was already replaced or ended must not tear down the bar's current
        // mode.
        if (bar.actionMode != this) {
            return;
        }
        // While the app or the system hides the bar, the destroy callback is postponed, and the
        // bar keeps this mode and its callback to finish later.
        if (bar.hiddenByApp || bar.hiddenBySystem) {
            bar.deferredMode = this;
            bar.deferredCallback = this.callback;
        }
        else {
            this.callback.onDestroy(this);
        }
        // Once callback is cleared, onMenuItemSelected returns false and onMenuModeChange does
        // nothing for any late menu events.
        this.callback = null;
        this.actionBar.animateToMode(false);
        final ActionBarController bar2 = this.actionBar;
        final ActionBarContextView contextView = bar2.contextView;
        if (contextView.y == null) {
            contextView.e();
        }
        // Restores the overlay's hide-on-scroll setting from the value stored on the bar.
        bar2.overlayLayout.setHideOnContentScrollEnabled(bar2.hideOnContentScroll);
        // With actionMode cleared, later finish or invalidate calls on this wrapper return early,
        // so they never reach the null callback.
        this.actionBar.actionMode = null;
    }
    
    @Override
    public View getCustomView() {
        final WeakReference ref = this.customView;
        View view;
        if (ref != null) {
            view = (View)ref.get();
        }
        else {
            view = null;
        }
        return view;
    }
    
    @Override
    public ActionMenu getMenu() {
        return this.menu;
    }
    
    @Override
    public MenuInflater getMenuInflater() {
        return new CompatMenuInflater(this.context);
    }
    
    @Override
    public CharSequence getSubtitle() {
        return this.actionBar.contextView.getSubtitle();
    }
    
    @Override
    public CharSequence getTitle() {
        return this.actionBar.contextView.getTitle();
    }
    
    @Override
    public void invalidate() {
        if (this.actionBar.actionMode != this) {
            return;
        }
        // Menu updates are paused while the callback prepares items, and the finally block resumes
        // them even if onPrepare throws.
        this.menu.pauseUpdates();
        try {
            this.callback.onPrepare(this, this.menu);
        }
        finally {
            this.menu.resumeUpdates();
        }
    }
    
    @Override
    public boolean isTitleOptional() {
        return this.actionBar.contextView.K;
    }
    
    @Override
    public boolean onMenuItemSelected(final ActionMenu actionMenu, final MenuItem menuItem) {
        final PairSource current = this.callback;
        // Returns false once finish has run; otherwise the stored source's callback field is cast
        // to ActionModeCallback and that callback decides.
        return current != null && ((ActionModeCallback)current.callback).onActionItemClicked(this, menuItem);
    }
    
    @Override
    public void onMenuModeChange(final ActionMenu actionMenu) {
        if (this.callback != null) {
            this.invalidate();
            final OverflowPresenter presenter = this.actionBar.contextView.d;
            if (presenter != null) {
                presenter.showOverflow();
            }
        }
    }
    
    @Override
    public void setCustomView(final View view) {
        this.actionBar.contextView.setCustomView(view);
        this.customView = new WeakReference<View>(view);
    }
    
    @Override
    public void setSubtitle(final int resId) {
        // Looks the string up in the action bar's context resources, not in this wrapper's
        // context, then uses the CharSequence overload.
        this.setSubtitle((CharSequence)this.actionBar.context.getResources().getString(resId));
    }
    
    @Override
    public void setSubtitle(final CharSequence subtitle) {
        this.actionBar.contextView.setSubtitle(subtitle);
    }
    
    @Override
    public void setTitle(final int resId) {
        this.setTitle((CharSequence)this.actionBar.context.getResources().getString(resId));
    }
    
    @Override
    public void setTitle(final CharSequence title) {
        this.actionBar.contextView.setTitle(title);
    }
    
    @Override
    public void setTitleOptional(final boolean b) {
        // Stores the hint on the inherited field as well as passing it to the context view.
        this.titleOptionalHint = b;
        this.actionBar.contextView.setTitleOptional(b);
    }
}
