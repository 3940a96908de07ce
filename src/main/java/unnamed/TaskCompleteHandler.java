/*
 * Completion listener for a Play services Task that passes the finished task, with the held
 * context and completion source, to one of two FbTokenHelper handlers. The constructor chooses
 * which: (context, source) gives kind 0 and the primary handler, and (source, context) gives kind
 * 1 and the secondary one.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskCompleteHandler implements OnCompleteListener {
    public final int kind;
    public final Context context;
    public final TaskCompletionSource completionSource;

    public TaskCompleteHandler(Context context, TaskCompletionSource completionSource) {
        this.kind = 0;
        this.context = context;
        this.completionSource = completionSource;
    }

    public TaskCompleteHandler(TaskCompletionSource completionSource, Context context) {
        this.kind = 1;
        this.completionSource = completionSource;
        this.context = context;
    }

    @Override
    public void onComplete(Task task) {
        // Any kind other than 0 goes to the secondary handler.
        switch (this.kind) {
            case 0:
                FbTokenHelper.onPrimaryTaskComplete(this.context, this.completionSource, task);
                return;
            default:
                FbTokenHelper.onSecondaryTaskComplete(this.context, this.completionSource, task);
                return;
        }
    }
}
