/*
 * Holds a BasePendingResult and, when this holder is finalized, passes that result through the two
 * static BasePendingResult calls shown before normal finalization continues.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultReleaser {
    public final BasePendingResult result;

    public PendingResultReleaser(BasePendingResult result) {
        this.result = result;
    }

    // Runs when this object is garbage collected.
    @Override
    public final void finalize() throws Throwable {
        BasePendingResult.zal(BasePendingResult.zaj(result));
        super.finalize();
    }
}
