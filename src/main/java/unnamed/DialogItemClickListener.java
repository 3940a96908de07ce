/*
 * Item click handler for a dialog list that reports the clicked position to the params' click
 * listener, then dismisses the dialog unless keepOpenOnClick is set.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
	public final AlertParams params;
	public final DialogController dialog;

	public DialogItemClickListener(AlertParams alertParams, DialogController alertDialog) {
		this.params = alertParams;
		this.dialog = alertDialog;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
		AlertParams alertParams = this.params;
		// A null onClickListener throws here; the row id j is not passed on.
		alertParams.onClickListener.onClick(this.dialog.dialogInterface, i);
		if (!this.params.keepOpenOnClick) {
			this.dialog.dialogInterface.dismiss();
		}

	}
}
