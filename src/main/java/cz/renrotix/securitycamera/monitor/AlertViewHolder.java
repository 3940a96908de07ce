/*
 * Base holder for every alert list row, keeping the Context it was built with next to the item
 * view for subclasses.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class AlertViewHolder extends RecyclerView.ViewHolder {
    Context context;
    public AlertViewHolder(Context context, @NonNull View itemView) {
        super(itemView);
        this.context = context;
    }
}
