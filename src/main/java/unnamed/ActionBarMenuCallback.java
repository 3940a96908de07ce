/*
 * Handles menu close and open events and window-inset passes for a delegate, reading and changing
 * the delegate's fields directly instead of keeping its own state. onCloseMenu finds the panel
 * that owns the closed menu, or that menu's root, and closes it. onOpenSubMenu tells the window
 * callback only when a root menu opens. onApplyWindowInsets places the action mode view below the
 * system insets and keeps a status guard view in subDecor sized to the top margin. It may also
 * zero the top inset before passing the insets on to ViewCompatCache. The inset rects and the
 * guard view are created lazily on the delegate and reused on later passes.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * Menu and window insets callback for {@link AppCompatDelegateImpl}.
 */
public final class ActionBarMenuCallback implements MenuBuilderCallback, InsetsListener {
    /**
     * Shared delegate that all three callbacks read and change; its panels, window, views, rects
     * and flags are used as they stand.
     */
    public final AppCompatDelegateImpl delegate;

    public ActionBarMenuCallback(AppCompatDelegateImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // getRootMenu gives back the same menu for a top-level menu, so a different root means a
        // submenu is closing.
        final MenuBuilder parentMenu = menu.getRootMenu();
        final boolean isSubMenu = parentMenu != menu;
        final AppCompatDelegateImpl delegate = this.delegate;
        PanelFeatureState menuPanelState = null;
        PanelFeatureState[] panels = delegate.panels;
        // A null panels array counts as empty, so no panel is found and nothing is closed.
        final int N = panels != null ? panels.length : 0;
        for (int i = 0; i < N; i++) {
            PanelFeatureState panel = panels[i];
            if (panel != null) {
                // A submenu is matched through its root menu, so closing a submenu still finds the
                // panel that owns it; the first match wins.
                if (panel.menu == (isSubMenu ? parentMenu : menu)) {
                    menuPanelState = panel;
                    break;
                }
            }
        }

        if (menuPanelState != null) {
            if (isSubMenu) {
                // For a submenu, the panel-closed report uses the root menu, and the close is
                // always forced with true, whatever allMenusAreClosing says.
                delegate.callOnPanelClosed(menuPanelState.featureId, menuPanelState, parentMenu);
                delegate.closePanel(menuPanelState, true);
            } else {
                // A top-level close passes allMenusAreClosing through unchanged.
                delegate.closePanel(menuPanelState, allMenusAreClosing);
            }
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Only root menus notify the window callback; submenus do nothing, and the method returns
        // true either way.
        if (subMenu == subMenu.getRootMenu()) {
            if (this.delegate.hasActionBar) {
                final Window.Callback callback = this.delegate.window.getCallback();
                if (callback != null) {
                    // No callback is made once the delegate is destroyed.
                    if (!this.delegate.isDestroyed) {
                        callback.onMenuOpened(108, subMenu);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public InsetsResult onApplyWindowInsets(View v, InsetsResult insets) {
        // The incoming top inset is kept so the end of the method can tell whether the insets need
        // replacing.
        final int top = insets.getTop();
        final AppCompatDelegateImpl delegate = this.delegate;
        final Context context = delegate.context;
        // newTop starts equal to the incoming top and drops to 0 only when the guard is shown and
        // the action mode is not an overlay.
        int newTop = insets.getTop();
        boolean showStatusGuard = false;
        final View actionModeView = delegate.actionModeView;
        // Without an action mode view that has margin params, only the guard-hiding and
        // pass-through steps below run.
        if (actionModeView != null
                && actionModeView.getLayoutParams()
                instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                    actionModeView.getLayoutParams();
            boolean mlpChanged = false;
            final boolean visible = delegate.actionModeView.isShown();
            if (visible) {
                // Both rects are created together here, so checking one is enough; they are reused
                // on every later pass.
                if (delegate.systemInsetsRect == null) {
                    delegate.systemInsetsRect = new Rect();
                    delegate.overlayInsetsRect = new Rect();
                }
                final Rect systemInsets = delegate.systemInsetsRect;
                final Rect overlayInsets = delegate.overlayInsetsRect;

                // systemInsets goes into the fit computation and is read back afterwards, so
                // whatever that call leaves in it becomes the new margins.
                systemInsets.set(insets.getLeft(), insets.getTop(),
                        insets.getRight(), insets.getBottom());

                ViewGroup subDecor = delegate.subDecor;
                if (Build.VERSION.SDK_INT >= 29) {
                    ViewUtilsApi29.computeFitSystemWindows(subDecor, systemInsets, overlayInsets);
                } else {
                    // look up the hidden View method only once
                    if (!ViewUtils.lookedUpComputeFitSystemWindows) {
                        ViewUtils.lookedUpComputeFitSystemWindows = true;
                        try {
                            ViewUtils.computeFitSystemWindowsMethod = View.class
                                    .getDeclaredMethod("computeFitSystemWindows", Rect.class, Rect.class);
                            if (!ViewUtils.computeFitSystemWindowsMethod.isAccessible()) {
                                // Access is forced so the later invoke does not throw
                                // IllegalAccessException.
                                ViewUtils.computeFitSystemWindowsMethod.setAccessible(true);
                            }
                        } catch (NoSuchMethodException e) {
                            Log.d("ViewUtils", "Could not find method computeFitSystemWindows. Oh well.");
                        }
                    }
                    Method computeFitSystemWindows = ViewUtils.computeFitSystemWindowsMethod;
                    // If the lookup failed, systemInsets keeps the raw inset values.
                    if (computeFitSystemWindows != null) {
                        try {
                            // Any failure of the reflective call is only logged, and the rects
                            // keep their earlier contents.
                            computeFitSystemWindows.invoke(subDecor, systemInsets, overlayInsets);
                        } catch (Exception e) {
                            Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
                        }
                    }
                }

                final int realTop = systemInsets.top;
                final int realLeft = systemInsets.left;
                final int realRight = systemInsets.right;
                ViewGroup statusBarView = delegate.subDecor;
                // The root insets of subDecor give the guard's side margins; with no root insets
                // they are 0.
                InsetsResult newRootInsets = RootWindowInsets.getRootWindowInsets(statusBarView);
                final int nLeft = newRootInsets == null ? 0 : newRootInsets.getLeft();
                final int nRight = newRootInsets == null ? 0 : newRootInsets.getRight();

                // Margins are written, and a change is flagged, only when a value differs, which
                // avoids needless layout requests.
                if (mlp.topMargin != realTop || mlp.leftMargin != realLeft || mlp.rightMargin != realRight) {
                    mlpChanged = true;
                    mlp.topMargin = realTop;
                    mlp.leftMargin = realLeft;
                    mlp.rightMargin = realRight;
                }

                // The guard is created on the first positive top inset: hidden, full width, as
                // tall as the top margin, and added last in subDecor. For example, realTop 63
                // gives a 63 px guard at the top-left.
                if (realTop > 0 && delegate.statusGuard == null) {
                    delegate.statusGuard = new View(context);
                    delegate.statusGuard.setVisibility(View.GONE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, mlp.topMargin,
                            Gravity.TOP | Gravity.LEFT);
                    lp.leftMargin = nLeft;
                    lp.rightMargin = nRight;
                    delegate.subDecor.addView(delegate.statusGuard, -1, lp);
                } else if (delegate.statusGuard != null) {
                    // The top margin should be the height of the
                    // background view, so update the height as well.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                            delegate.statusGuard.getLayoutParams();
                    if (lp.height != mlp.topMargin || lp.leftMargin != nLeft || lp.rightMargin != nRight) {
                        lp.height = mlp.topMargin;
                        lp.leftMargin = nLeft;
                        lp.rightMargin = nRight;
                        delegate.statusGuard.setLayoutParams(lp);
                    }
                }

                // On the visible path the guard is shown whenever it exists, even when its height
                // has been set to 0.
                showStatusGuard = delegate.statusGuard != null;
                // The color is picked only while the guard is not yet visible, so it is set when
                // the guard appears and not on every pass.
                if (showStatusGuard && delegate.statusGuard.getVisibility() != View.VISIBLE) {
                    int systemWindowVisibility = delegate.statusGuard.
                            getWindowSystemUiVisibility();
                    // Chooses between two color resources depending on whether bit 0x2000 is set
                    // in the window's system UI visibility flags.
                    int color = (systemWindowVisibility & 0x2000)
                            != 0 ? ContextCompat.getColor(context, 2131099654) :
                            ContextCompat.getColor(context, 2131099653);
                    delegate.statusGuard.setBackgroundColor(color);
                }

                // When the action mode is not an overlay and the guard is shown, the guard covers
                // the top inset, so downstream views get a top of 0.
                if (!delegate.overlayActionMode && showStatusGuard) {
                    newTop = 0;
                }
            } else if (mlp.topMargin != 0) {
                mlpChanged = true;
                mlp.topMargin = 0;
            }
            // setLayoutParams is called only after a real change, because it requests a new
            // layout.
            if (mlpChanged) {
                delegate.actionModeView.setLayoutParams(mlp);
            }
        }

        if (delegate.statusGuard != null) {
            // This runs on every path; where the view is hidden or missing, showStatusGuard is
            // false, so an existing guard is hidden.
            delegate.statusGuard.setVisibility(showStatusGuard ? View.VISIBLE : View.GONE);
        }

        // Insets are replaced only when the top changed, keeping left, right and bottom. For
        // example, top 63 with a shown guard and no overlay becomes 0.
        if (top != newTop) {
            insets = insets.replace(insets.getLeft(), newTop, insets.getRight(), insets.getBottom());
        }

        // The result of ViewCompatCache's inset handling is what this listener returns.
        return ViewCompatCache.onApplyWindowInsets(v, insets);
    }
}
