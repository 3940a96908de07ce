/*
 * Supplies the ActivityResultRegistry that implementers expose.
 */
package unnamed;

import androidx.activity.result.ActivityResultRegistry;

public interface ActivityResultProvider {
    ActivityResultRegistry getActivityResultRegistry();
}
