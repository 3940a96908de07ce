/*
 * A click listener that routes a camera box tap to one of four static CameraBoxViewHolder
 * handlers. It passes along the holder, the camera item and the clicked view, and the index fixed
 * at construction picks the handler.
 */
package unnamed;

import android.view.View;

import cz.renrotix.securitycamera.monitor.CameraBoxViewHolder;
import cz.renrotix.securitycamera.monitor.CameraItem;

public final class MonitorClickListener implements View.OnClickListener {
    public final CameraBoxViewHolder owner;

    public final CameraItem target;
    public final int index;


    /**
     * The parameters map to fields as onClick to owner, setupAltRecovery to target and onClickLast
     * to index.
     */
    public MonitorClickListener(CameraBoxViewHolder onClick, CameraItem setupAltRecovery, int onClickLast)
    {
        this.index = onClickLast;
        this.owner = onClick;
        this.target = setupAltRecovery;

    }

    @Override
    public final void onClick(View view)
    {
        CameraBoxViewHolder onClick;
        CameraItem adapterItem;
        int onClickLast0;

        onClick = this.owner;
        adapterItem = this.target;

        // Indexes 0, 1 and 2 pass through unchanged. Any other value, for example -1 or 7,
        // collapses to 3.
        switch (index) {
            case (0): {
                onClickLast0 = 0;
                break;
            }
            case (1): {
                onClickLast0 = 1;
                break;
            }
            case (2): {
                onClickLast0 = 2;
                break;
            }
            default: {
                onClickLast0 = 3;
            }
        }

        // 0 calls firePowerOnClickLast, 1 calls firePowerOnClickAlt, 2 calls firePowerOnClick, and
        // the collapsed 3 calls firePowerOnClickRetry.
        if (onClickLast0 == 0) {
            CameraBoxViewHolder.firePowerOnClickLast(onClick, adapterItem, view);
        } else if (onClickLast0 == 1) {
            CameraBoxViewHolder.firePowerOnClickAlt(onClick, adapterItem, view);
        } else if (onClickLast0 == 2) {
            CameraBoxViewHolder.firePowerOnClick(onClick, adapterItem, view);
        } else {
            CameraBoxViewHolder.firePowerOnClickRetry(onClick, adapterItem, view);
        }
    }
}
