/*
 * Base for popup menus that act as both a menu presenter and a showable list. Presenter callbacks
 * that do not apply here are fixed no-ops, and the configuration setters are left to subclasses. A
 * click in the list goes back to the menu's MenuBuilder as an item action. measureContentWidth
 * gives subclasses a list width taken from the adapter's own item views.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public abstract class MenuPopupBase implements MenuPresenter, ShowableMenu,
		AdapterView.OnItemClickListener {

	public Rect bounds;

	@Override
	public final void initForMenu (Context context, MenuBuilder menu) {
	}

	@Override
	public final int getId () {
		return 0;
	}

	@Override
	public final boolean collapseItem (ActionViewHandle item) {
		return false;
	}

	@Override
	public final boolean onSubMenuSelected (ActionViewHandle subMenu) {
		return false;
	}

	public abstract void setMenu (MenuBuilder menu);

	public abstract void setAnchorView (View anchor);

	public abstract void setOnDismissListener (PopupWindow.OnDismissListener listener);

	public abstract void setHorizontalOffset (int x);

	public abstract void setVerticalOffset (int y);

	public abstract void setOverlapAnchor (boolean willAnchor);

	public abstract void setDropDownGravity (int dropDownGravity);

	public abstract void setForceShowIcon (boolean forceShow);

	/**
	 * Measures every item unconstrained and keeps the widest, returning desiredWidth early once
	 * any item reaches it. For example, widths 80 and 150 with desiredWidth 120 return 120, widths
	 * 80 and 100 return 100, and an empty adapter returns 0.
	 */
	public static int measureContentWidth (ListAdapter adapter, Context context,
			int desiredWidth) {
		int widthMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		FrameLayout itemView = null;
		int itemType = 0;
		int maxWidth = 0;
		View itemForPosition = null;
		int count = adapter.getCount();
		for (int position = 0; position < count; ++position) {
			int positionType = adapter.getItemViewType(position);
			// A view is recycled into getView only for the same view type. When the type changes,
			// the old view is dropped so the adapter creates a fresh one.
			if (positionType != itemType) {
				itemType = positionType;
				itemForPosition = null;
			}
			// One FrameLayout is created lazily and reused as the parent argument for every
			// getView call.
			if (itemView == null) {
				itemView = new FrameLayout(context);
			}
			itemForPosition = adapter.getView(position, itemForPosition, itemView);

			itemForPosition.measure(widthMeasureSpec, heightMeasureSpec);
			int itemWidth = itemForPosition.getMeasuredWidth();
			if (itemWidth >= desiredWidth) {
				return desiredWidth;
			} else if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	@Override
	public final void onItemClick (AdapterView<?> parent, View view, int position,
			long id) {
		MenuAdapter adapter;
		ListAdapter listAdapter = (ListAdapter) parent.getAdapter();
		// Unwraps a HeaderViewListAdapter to reach the MenuAdapter. The clicked item itself is
		// still read from listAdapter at the clicked position.
		if (listAdapter instanceof HeaderViewListAdapter) {
			adapter = (MenuAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
		} else {
			adapter = (MenuAdapter) listAdapter;
		}
		int flags = 0;
		if (this instanceof ContextMenuPopup) {
			flags = 4;
		}
		adapter.menuBuilder.performItemAction((MenuItem) listAdapter.getItem(position),
				this, flags);
	}
}
