/*
 * Runs as one JUnit test whose loop repeats three steps: it honours any start requests the app
 * queued on the shadow application, moves the main looper 100 ms forward, and sleeps 100 ms of
 * real time. lastStart is reset on every activity or service start, so the loop ends only after 3
 * s of wall time with nothing new started.
 */
package ua.calteto.vcprmob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: Robolectric is the app's host, and this class does the phone's part. It launches the
 * manifest's launcher activity, creates each activity and service that the app starts, runs the
 * main looper until nothing new has started for a while, then prints the activity in front and
 * saves a screenshot of it to target/screen.png. Run with `mvn -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Wall-clock quiet time, in ms since the last start, after which the loop stops and the
     * screenshot is taken.
     */
    private static final long REST_MILLIS = 3000;
    /**
     * Each pass moves the looper clock this far and also sleeps this long, so background threads
     * get real time while the clock moves.
     */
    private static final long STEP_MILLIS = 100;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication phone = shadowOf(app);
        // Keyed by service class name, so a repeated start of the same service reuses its created
        // instance and only gets another startCommand, as on a device.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        ActivityController<? extends Activity> front = null;
        Intent nextActivity = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long lastStart = System.currentTimeMillis();

        while (System.currentTimeMillis() - lastStart < REST_MILLIS) {
            if (nextActivity != null) {
                if (front != null) {
                    // The old front activity is paused and stopped as if moved behind the new one,
                    // and destroyed only if it has called finish.
                    front.pause().stop();
                    if (front.get().isFinishing()) {
                        front.destroy();
                    }
                }
                // setup takes the new activity through create, start, postCreate, resume and
                // visible, so it is in front and laid out.
                front = Robolectric.buildActivity(classOf(nextActivity, Activity.class), nextActivity).setup();
                lastStart = System.currentTimeMillis();
            }
            // Drains every queued service start; each one counts as a start and resets the quiet
            // timer through the loop's update step.
            for (Intent service; (service = phone.getNextStartedService()) != null; lastStart = System.currentTimeMillis()) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(classOf(service, Service.class), service).create());
                }
                // Every delivery passes flags 0 and start id 1.
                services.get(name).withIntent(service).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            Thread.sleep(STEP_MILLIS);
            // Read after the looper has run, so an activity started during this pass is launched
            // on the next pass.
            nextActivity = phone.getNextStartedActivity();
        }

        Activity shown = front.get();
        System.out.println("In front: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        View screen = shown.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, and the draw takes in the whole window,
        // action bar included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not a subtype of type.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
    }
}
