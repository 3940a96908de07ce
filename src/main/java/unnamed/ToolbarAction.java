/*
 * Runnable that performs one of two Toolbar operations chosen by the int code: 0 collapses the
 * action view reached through toolbar.h0, and any other code calls toolbar.n().
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarAction implements Runnable {
    public final int action;
    public final Toolbar toolbar;

    public ToolbarAction(Toolbar toolbar, int i) {
        this.action = i;
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        int i = this.action;
        Toolbar toolbar = this.toolbar;
        switch (i) {
            case 0:
                ToolbarMenuState toolbarMenuState = toolbar.h0;
                // A null h0 or a null actionView makes case 0 do nothing.
                ActionViewHandle actionViewHandle = toolbarMenuState == null ? null : toolbarMenuState.actionView;
                if (actionViewHandle != null) {
                    actionViewHandle.collapseActionView();
                    return;
                }
                return;
            default:
                toolbar.n();
                return;
        }
    }
}
