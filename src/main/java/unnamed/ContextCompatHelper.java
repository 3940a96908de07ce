/*
 * Static helpers that hand broadcast-receiver registration and foreground-service start straight
 * to the Context. For registration, the helper chooses the permission and the flags that reach the
 * platform call.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public abstract class ContextCompatHelper {
  public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
    // Flag 4 without a permission: register with the app's own receiver permission; flag 1 is passed through.
    if ((flags & 4) != 0 && broadcastPermission == null) {
      // This branch calls the overload without a flags argument, so none of the caller's flag bits
      // reach the platform.
      return context.registerReceiver(receiver, filter, ContextColors.obtainAndCheckReceiverPermission(context), scheduler);
    }
    // Only bit 1 survives the mask. For example, flags 6 with permission "p" registers with flags
    // 0.
    return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & 1);
  }

  public static ComponentName startForegroundServiceCompat(Context context, Intent intent) {
    return context.startForegroundService(intent);
  }
}
