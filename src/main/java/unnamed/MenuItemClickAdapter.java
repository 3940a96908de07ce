/*
 * The constructor picks the mode. With no arguments it is mode 0, where target must later hold a
 * Method and listener its receiver. The two-argument form gives mode 1.
 */
package unnamed;

import android.view.MenuItem;

import java.lang.reflect.Method;

/**
 * Menu item click listener that either invokes a listener method through reflection
 * or forwards the click, with a wrapped menu item, to another listener.
 */
public final class MenuItemClickAdapter implements MenuItem.OnMenuItemClickListener {
  /**
   * Describes a parameter list of a single MenuItem.
   */
  public static final Class<?>[] PARAM_TYPES = new Class<?>[] {MenuItem.class};
  public Object target;
  public Object listener;
  public final int mode;

  public MenuItemClickAdapter(MenuWrapperBase target, MenuItem.OnMenuItemClickListener listener) {
      this.mode = 1;
      this.target = target;
      this.listener = listener;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem menuItem) {
      switch (this.mode) {
          case 0:
              boolean handled = false;
              Object caller = this.listener;
              Method listener = (Method) this.target;

              try {
                  // A method returning boolean decides the result itself; for any other return
                  // type the click counts as handled once the call completes.
                  if (listener.getReturnType() == Boolean.TYPE) {
                      Object result = listener.invoke(caller, menuItem);

                      return (Boolean) result;
                  }
                  else {
                      listener.invoke(caller, menuItem);
                      handled = true;
                  }
              }
              catch (Exception ex) {
                  // Any exception, including one from invoke or from unboxing a null result, is
                  // reported and the click is treated as not handled.
                  ErrorReporter.report(ex);
              }

              return handled;
          default:
              MenuWrapperBase wrapper = (MenuWrapperBase) target;
              return ((MenuItem.OnMenuItemClickListener) this.listener).onMenuItemClick(wrapper.wrapMenuItem(menuItem));
      }
  }

  public MenuItemClickAdapter() {
     this.mode = 0;
  }
}
