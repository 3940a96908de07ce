/*
 * Callbacks for an action mode's lifecycle: creating and preparing its menu, handling item clicks,
 * and ending it.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;

public interface ActionModeCallback{
	boolean onCreateActionMode(ActionMode mode, Menu menu);
	boolean onPrepareActionMode(ActionMode mode, Menu menu);
	boolean onActionItemClicked(ActionMode mode, MenuItem item);
	void onDestroyActionMode(ActionMode mode);
}//CAB
