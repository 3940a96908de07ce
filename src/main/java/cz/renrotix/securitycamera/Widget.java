/*
 * Provides a home-screen widget with start and stop buttons whose taps come back to this same
 * provider as broadcasts. In monitor mode with a monitor ID, a tap sends a "turnMotionAllCameras"
 * JSON command through NetWheel, carrying the monitor ID and a start or stop flag. The static
 * widgetWorking flag ignores further taps until both the request and a 3-second timer have
 * finished. Meanwhile showMessage grays the buttons and shows a status text. clearMessage then
 * restores the colors and the default text and installs the click intents again.
 */
package cz.renrotix.securitycamera;

import unnamed.ResourceIds3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import org.json.JSONObject;

import unnamed.CameraUtils;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import unnamed.DrawableIds;
import unnamed.LayoutRes;
import unnamed.Log2;
import unnamed.StringResources;
import unnamed.StringUtils;
import unnamed.ViewIds;

/*
 * The widget with start and stop buttons.
 */
public class Widget extends AppWidgetProvider {
    /**
     * These two strings act both as the intent actions set by getPendingSelfIntent and as the
     * values onReceive tests.
     */
    private final static String WIDGET_BUTTON_STOP_CLICKED = "WIDGET_BUTTON_STOP_CLICKED";
    private final static String WIDGET_BUTTON_START_CLICKED = "WIDGET_BUTTON_START_CLICKED";

    /**
     * Static, so it is shared by every receiver instance in the process. It is set when a tap is
     * accepted and cleared only in the completion listeners below.
     */
    private static boolean widgetWorking = false;
    //------------------------------------------------------------------------------------------
    @Override
    public void onEnabled(Context context) {
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onDisabled(Context context) {
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets AppWidgetProvider dispatch the standard widget broadcasts, for
        // example an update going to onUpdate.
        super.onReceive(context, intent);
        Log2.rootTree.d("Received %1$s, thread %2$d", intent.getAction(), StringUtils.currentThreadId());

        // Only the two button actions go further. Every other broadcast is handled by super alone.
        if (WIDGET_BUTTON_STOP_CLICKED.equals(intent.getAction()) || WIDGET_BUTTON_START_CLICKED.equals(intent.getAction())) {
            // sending a 'start' or 'stop' motion message to all cameras associated with this monitor
            if (!widgetWorking) {
                // Set before any work, so a second tap during the message period is dropped
                // instead of sending another command.
                widgetWorking = true;

                if (AppSettings.getInstance(context).getIAm() == AppSettings.MODE_MONITOR) {
                    String monitorId = AppSettings.getInstance(context).getMonitorId();
                    if (monitorId != null) {
                        // True only for the start button. It chooses both the status text and the
                        // "motion" value in the command.
                        boolean start = WIDGET_BUTTON_START_CLICKED.equals(intent.getAction());
                        showMessage(context, start ? StringResources.widget_starting : StringResources.widget_stopping);
                        // create request structure
                        JSONObject command = new JSONObject();
                        // The request carries three fields: the command type, the monitor ID and
                        // the boolean motion flag.
                        CameraUtils.jsonPut(command, "objType", "turnMotionAllCameras");
                        CameraUtils.jsonPut(command, "monitorId", monitorId);
                        CameraUtils.jsonPut(command, "motion", start);

                        // Sent to the callable named "cameraExistance". Only the completion of the
                        // returned task is used below, not its result.
                        Task<?> task = NetWheel.getInstance(context).sendToCallable("cameraExistance", command);

                        // whenAll waits for both tasks, so the status text stays for at least 3
                        // seconds even if the request returns sooner.
                        Task<Void> timerTask = waitTask(3000);
                        Task<Void> allTask = Tasks.whenAll(task, timerTask);
                        // The complete listener fires whether the combined task succeeds or fails,
                        // so a failed request still clears the message and the flag.
                        allTask.addOnCompleteListener(task1 -> {
                            clearMessage(context);
                            widgetWorking = false;
                        });
                    }
                    else {
                        // No monitor ID: an "unavailable" text is shown for 3 seconds, and then
                        // the widget is reset.
                        showMessage(context, StringResources.widget_unavailable);
                        waitTask(3000).addOnCompleteListener(task -> {
                            clearMessage(context);
                            widgetWorking = false;
                        });
                    }
                }
                else {
                    // Not in monitor mode: the same 3-second "unavailable" text is shown and no
                    // command is sent.
                    showMessage(context, StringResources.widget_unavailable);
                    waitTask(3000).addOnCompleteListener(task -> {
                        clearMessage(context);
                        widgetWorking = false;
                    });
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------
    private PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        // An explicit intent to this class, so the click is delivered to onReceive here.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // The widget ID is the request code, so each widget instance gets its own PendingIntent.
        // The start and stop intents differ by their action.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // loop over all widgets for which Updates have been sent
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.widget);
            // Both icons are drawn in the accent color, the enabled look that clearMessage also
            // uses.
            views.setImageViewBitmap(ViewIds.widget_stop_button, vectorToBitmap(context, DrawableIds.ic_stop, ResourceIds3.colorAccent));
            views.setImageViewBitmap(ViewIds.widget_start_button, vectorToBitmap(context, DrawableIds.ic_play_svg, ResourceIds3.colorAccent));

            // Each button gets a broadcast intent tied to this widget's ID.
            views.setOnClickPendingIntent(ViewIds.widget_stop_button, getPendingSelfIntent(context, WIDGET_BUTTON_STOP_CLICKED, appWidgetId));
            views.setOnClickPendingIntent(ViewIds.widget_start_button, getPendingSelfIntent(context, WIDGET_BUTTON_START_CLICKED, appWidgetId));
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    //------------------------------------------------------------------------------------------
    public static Bitmap vectorToBitmap(Context context, int drawableId, int colorId) {
        // Loads the drawable through AppCompat, tints it and draws it into a new bitmap. It
        // returns null when the drawable cannot be loaded.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable == null)
            return null;
        int color = ContextCompat.getColor(context, colorId);
        DrawableCompat.setTint(drawable, color);
        // The bitmap takes the drawable's intrinsic size. A drawable without a positive intrinsic
        // width and height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the whole canvas, so the drawing fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    //------------------------------------------------------------------------------------------
    private void showMessage(Context context, int stringId) {
        // Updates every instance through the ComponentName. No click intents are set, and this
        // full update replaces the views, so the buttons do nothing until clearMessage sets the
        // intents again.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, Widget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.widget);
        // The disabled color shows that taps are not accepted while the message is displayed.
        views.setImageViewBitmap(ViewIds.widget_stop_button, vectorToBitmap(context, DrawableIds.ic_stop, ResourceIds3.widgetBtnDisabled));
        views.setImageViewBitmap(ViewIds.widget_start_button, vectorToBitmap(context, DrawableIds.ic_play_svg, ResourceIds3.widgetBtnDisabled));
        views.setTextViewText(ViewIds.widget_bottom_text, context.getString(stringId));
        // setInt calls TextView.setBackgroundColor on the remote view by name, so the status strip
        // shows the accent color.
        views.setInt(ViewIds.widget_bottom_text, "setBackgroundColor", ContextCompat.getColor(context, ResourceIds3.colorAccent));
        views.setTextColor(ViewIds.widget_bottom_text, ContextCompat.getColor(context, ResourceIds3.grey_3));
        appWidgetManager.updateAppWidget(name, views);
    }
    //------------------------------------------------------------------------------------------
    private void clearMessage(Context context) {
        // Restores the widget to its enabled state. It runs from the task listeners once a message
        // period ends.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, Widget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.widget);
        views.setImageViewBitmap(ViewIds.widget_stop_button, vectorToBitmap(context, DrawableIds.ic_stop, ResourceIds3.colorAccent));
        views.setImageViewBitmap(ViewIds.widget_start_button, vectorToBitmap(context, DrawableIds.ic_play_svg, ResourceIds3.colorAccent));
        views.setTextViewText(ViewIds.widget_bottom_text, context.getString(StringResources.widget_all_cameras));
        // A transparent background removes the colored strip that showMessage added.
        views.setInt(ViewIds.widget_bottom_text, "setBackgroundColor", ContextCompat.getColor(context, android.R.color.transparent));
        views.setTextColor(ViewIds.widget_bottom_text, ContextCompat.getColor(context, ResourceIds3.colorAccent));
        // Loops over the widget IDs so that each instance gets intents with its own request code.
        // The one views object is reused and its intents are overwritten before each update.
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(name)) {
            views.setOnClickPendingIntent(ViewIds.widget_stop_button, getPendingSelfIntent(context, WIDGET_BUTTON_STOP_CLICKED, appWidgetId));
            views.setOnClickPendingIntent(ViewIds.widget_start_button, getPendingSelfIntent(context, WIDGET_BUTTON_START_CLICKED, appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    //------------------------------------------------------------------------------------------
    private Task<Void> waitTask(int delay) {
        // Completes a task after the delay by sleeping on a new background thread.
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                // If the thread is interrupted, the sleep ends early and the task still completes.
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            // Called once per thread, after the sleep. This completion releases the listeners
            // waiting on the timer.
            taskCompletionSource.setResult(null);
        }).start();
        return taskCompletionSource.getTask();
    }
}
