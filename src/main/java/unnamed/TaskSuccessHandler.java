/*
 * Completes a TaskCompletionSource from a success callback by casting the result to String and
 * wrapping it in a TokenResult with null as its second argument.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskSuccessHandler implements OnSuccessListener {
    public final TaskCompletionSource completionSource;

    public TaskSuccessHandler(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void onSuccess(Object result) {
        // A non-String result throws ClassCastException here, and setResult is then never called.
        String str = (String) result;
        TaskCompletionSource taskCompletionSource = this.completionSource;
        taskCompletionSource.setResult(new TokenResult(str, null));
    }
}
