package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Callbacks for creating, preparing, handling and closing a menu.
 */
public interface Listener {
	void onCreateMenu(Menu menu, MenuInflater inflater);

	/**
	 * Receives the whole Menu despite the parameter name.
	 */
	void onPrepareMenu(Menu menuItem);

	boolean onMenuItemSelected(MenuItem item);

	void onMenuClosed(Menu menu);
}
