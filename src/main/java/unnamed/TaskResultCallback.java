/*
 * Adapts a Status callback to a Task. On success it reads the pending result, maps it and
 * completes the TaskCompletionSource with it; otherwise it fails the task.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

public final class TaskResultCallback implements StatusListener {

  public final PendingOutcome pendingResult;
  public final TaskCompletionSource taskSource;
  public final ResultMapper resultMapper;

  public TaskResultCallback(
          PendingOutcome pendingResult,
          TaskCompletionSource taskSource,
          ResultMapper resultMapper) {
    this.pendingResult = pendingResult;
    this.taskSource = taskSource;
    this.resultMapper = resultMapper;
  }


  @Override
  public final void onResult(Status status) {
    // When status.y() is true, the pending result is read with a zero timeout and converted by
    // resultMapper. Otherwise the task gets an exception built from the status.
    if (status.y()) {
      Outcome mappedResult = this.pendingResult.await(0L, TimeUnit.MILLISECONDS);
      this.taskSource.setResult(this.resultMapper.convert(mappedResult));
    } else {
      this.taskSource.setException(ApiExceptions.fromStatus(status));
    }
  }
}
