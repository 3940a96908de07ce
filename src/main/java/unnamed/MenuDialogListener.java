/*
 * Connects a dialog that shows a menu to the menu itself. Key presses, list clicks and dismissal
 * on the dialog are forwarded to the menu, and closing the menu dismisses the dialog. The three
 * public fields must be set before events arrive, because the callbacks use them without null
 * checks; the only check is on the dialog in onMenuClosed.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public final class MenuDialogListener implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MenuPresenterCallback {
  public MenuBase menu;
  public AlertDialogWrapper dialog;
  public MenuListHolder adapter;
  
  // This is for keydown and keyup.
  @Override
  public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
    MenuBuilder zDialog = this.menu;
    // For key codes 82 and 4, an action 0 event with no repeat starts tracking on the window's key
    // dispatcher state and is consumed. A later action 1 event that is not canceled and was
    // tracked closes the menu and dismisses the dialog. If the window, decor view or dispatcher
    // state is missing, or the event was not tracked, handling falls through to the menu's
    // shortcut lookup.
    if (i == 82 || i == 4) {
      if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0) {
        Window window = dialog.getWindow();
        if (window != null) {
          View decorView = window.getDecorView();
          if (decorView != null) {
            KeyEvent.DispatcherState keyDispatcherState = decorView.getKeyDispatcherState();
            if (keyDispatcherState != null) {
              keyDispatcherState.startTracking(keyEvent, this);
              return true;
            }
          }
        }
      } else if (keyEvent.getAction() == 1 && !keyEvent.isCanceled()) {
        Window window = dialog.getWindow();
        if (window != null) {
          View decorView = window.getDecorView();
          if (decorView != null) {
            KeyEvent.DispatcherState keyDispatcherState = decorView.getKeyDispatcherState();
            if (keyDispatcherState != null && keyDispatcherState.isTracking(keyEvent)) {
              zDialog.close(true);
              dialogInterface.dismiss();
              return true;
            }
          }
        }
      }
    }
    
    return zDialog.performShortcut(i, keyEvent, 0);
  }
  
  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    adapter.onCloseMenu(menu, true);
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    MenuBuilder zDialog = this.menu;
    MenuListHolder listDecorView = this.adapter;
    // The menu adapter is created on the first click and kept on the holder for later clicks.
    if (listDecorView.adapter == null) {
      listDecorView.adapter = new MenuAdapter(listDecorView);
    }
    
    zDialog.performItemAction(listDecorView.adapter.getItem(i), null, 0);
  }
  
  @Override
  public final void onMenuClosed(MenuBuilder menuBuilder, boolean z) {
    if (z || menuBuilder == this.menu) {
      BaseDialog zDialog = this.dialog;
      if (zDialog != null) {
        zDialog.dismiss();
      }
    }
  }
  
  @Override
  public final boolean onSubMenuOpened(MenuBuilder menuBuilder) {
    return false;
  }
}
