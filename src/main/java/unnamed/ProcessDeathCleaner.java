/*
 * Singleton that holds the shared process death store and preference holder, and wipes the stored
 * process death state for an activity.
 */
package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Clears process death state stored in shared preferences.
 */
public final class ProcessDeathCleaner {
  public static final ProcessDeathCleaner INSTANCE = new ProcessDeathCleaner();

  public final ProcessDeathStore processDeathHelper;
  public final PrefsHolder prefsHolder;

  public ProcessDeathCleaner() {
    ProcessDeathStore store = ProcessDeathStore.INSTANCE;
    // Creates the shared PrefsHolder on first use with active set to false. Later constructions
    // reuse the existing one.
    if (PrefsHolder.instance == null) {
      PrefsHolder created = new PrefsHolder(0);
      created.active = false;
      PrefsHolder.instance = created;
    }
    PrefsHolder holder = PrefsHolder.instance;
    processDeathHelper = store;
    prefsHolder = holder;
  }

  /**
   * Clears the stored process death preferences and resets the pending state.
   */
  public void clearProcessDeathState(FragmentActivity activity) {
    ProcessDeathStore helper = this.processDeathHelper;
    // The preference file is cleared first, then the in-memory pending operation and timestamp are
    // reset, so both the file and the fields end up empty.
    ProcessDeathStore.clear(activity.getSharedPreferences("com.google.firebase.auth.internal.ProcessDeathHelper", 0));
    helper.pendingOperation = null;
    helper.pendingTimestamp = 0L;
  }
}
