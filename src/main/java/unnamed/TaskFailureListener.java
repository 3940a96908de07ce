/*
 * Failure listener for a Play services Task that converts the exception with ExceptionConverter
 * and sets the result as the failure of the held source. Both kind branches do the same thing.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

public final class TaskFailureListener implements OnFailureListener {
   public final int kind;
   public final TaskSource source;

   public TaskFailureListener(TaskSource source, int kind) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final void onFailure(Exception e) {
      int kind = this.kind;
      TaskCompletionSource2 source = this.source;
      switch (kind) {
         case 0:
            source.setFailure(ExceptionConverter.convert(e));
            break;
         default:
            source.setFailure(ExceptionConverter.convert(e));
      }
   }
}
