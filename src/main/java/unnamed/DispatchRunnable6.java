/*
 * Runnable that passes one upload task to an ImageUploadTask callback chosen by kind.
 */
package unnamed;

public final class DispatchRunnable6 implements Runnable {

  public final int kind;
  public final StoreManager.ImageUploadTask owner;

  public DispatchRunnable6(StoreManager.ImageUploadTask task, int kind) {
    this.kind = kind;
    owner = task;
  }

  @Override
  public final void run() {
    final int i = kind;
    final StoreManager.ImageUploadTask task = owner;

    // Kind 0 reports finished and 1 reports retry; any other value, such as 2 or -1, reports
    // cleared.
    switch (i) {
      case 0:
        StoreManager.ImageUploadTask.onStoreFinished(task);
        break;
      case 1:
        StoreManager.ImageUploadTask.onStoreRetry(task);
        break;
      default:
        StoreManager.ImageUploadTask.onStoreCleared(task);
    }
  }
}
