package cz.renrotix.securitycamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.stub.FunctionsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric as the launcher would: MainActivity, then each activity it
 * starts, until a screen stays; prints that screen (activity and visible texts) and saves a PNG of
 * it to target/screen.png. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    @Test
    public void start() throws Exception {
        // the app's Cloud Functions calls go to the stand-in server on this machine
        System.setProperty(NetWheel.FUNCTIONS_URL_PROPERTY, FunctionsServer.ensureStarted());
        // follow() runs before the snapshot, so the picture shows the screen that stays, not the
        // routing MainActivity.
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        View root = screen.getWindow().getDecorView();
        // The snapshot must come before collectTexts: it lays the root out at WIDTH x HEIGHT, and
        // the off-screen check in collectTexts reads positions from that layout.
        Bitmap picture = snapshot(root);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Follows the activities that each finishing activity starts, until one stays. */
    static Activity follow(Activity activity) {
        // At most 10 hops, so activities that keep starting one another cannot loop forever; after
        // the tenth the current activity is returned as it is.
        for (int step = 0; step < 10; step++) {
            // Posted work runs first, so an activity that starts its successor and finishes from a
            // posted task is seen as finishing.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An activity that started another but did not finish is the screen that stays.
            // getNextStartedActivity also consumes the intent it returns.
            if (next == null || !activity.isFinishing()) {
                return activity;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next);
            activity = controller.setup().get();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents can be followed: the class comes from the intent's component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // only what is on the screen (a pager keeps its neighbour pages laid out beside it)
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Hidden views, and views wholly left of 0 or at or beyond WIDTH, are skipped. Only the
        // horizontal position is checked, since pager pages sit side by side.
        if (!view.isShown() || at[0] >= WIDTH || at[0] + view.getWidth() <= 0) {
            return;
        }
        // Empty texts are not listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static Bitmap snapshot(View root) {
        // EXACTLY forces 1080x1920, whatever display size Robolectric gives the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
