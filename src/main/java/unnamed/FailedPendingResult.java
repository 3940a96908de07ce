package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A {@link PendingResult} which returns a failed {@link Status} for a given failed {@link Status}
 * result.
 */
public final class FailedPendingResult extends BasePendingResult {

  public final Status status;

  public FailedPendingResult(Status status) {
    super(null);
    this.status = status;
  }

  /**
   * Ignores the argument and always returns the status given at construction, so every failure
   * reports that same status.
   */
  @Override
  public final Result createFailedResult(Status unusedStatus) {
    return status;
  }
}
