/*
 * Holds the setup and helpers shared by every test class. Before each test it resets
 * PlayerService's static fields and starts a RadioServer on SERVER_DATA. After each test it
 * broadcasts STOP_SERVICE, drains the main looper and stops the server. The helpers build on one
 * another: download runs DownloadActivity until it ends, loadChannels discards the starts a good
 * load queues, openPlayer chooses a channel through the static index, and waitFor moves the looper
 * forward while background threads run.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import radioserver.RadioServer;

/**
 * Base of the tests: the stand-in radio server runs in-process, the channel list is loaded from it
 * through DownloadActivity as the app does, and PlayerService's static state starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestCase {

    /**
     * A relative path, resolved against the working directory the tests run from.
     */
    static final Path SERVER_DATA = Paths.get("stubs", "server");

    RadioServer server;
    Variable app;

    @Before
    public void startServer() throws Exception {
        // Static fields keep their values from one test to the next in the same JVM, so each test
        // starts from these.
        PlayerService.title = "";
        PlayerService.currentChannelNum = 0;
        PlayerService.playerStarted = false;
        PlayerService.startTime = 0;
        PlayerService.stoppedByUser = false;
        PlayerService.checkCall = false;
        app = (Variable) RuntimeEnvironment.getApplication();
        server = new RadioServer(0, SERVER_DATA);
    }

    @After
    public void stopServer() {
        // Sent and drained while the server still runs, so the service is told to stop before its
        // server goes away.
        app.sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    /** Runs DownloadActivity on the address until it closes or shows its error dialog. */
    DownloadActivity download(String address) throws InterruptedException {
        app.url = address;
        // The alert dialog present before the start; a different, non-progress alert dialog
        // appearing later counts as the error dialog.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        final DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // && binds tighter than ||, so the wait ends when the activity finishes or when a new
        // alert dialog that is not a progress dialog appears.
        waitFor(() -> download.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return download;
    }

    void loadChannels() throws InterruptedException {
        download(url("/channels"));
        // Discards the tile-menu start and the service start that a good load queues, so later
        // getNext calls see only the test's own starts.
        shadowOf(app).getNextStartedActivity();
        shadowOf(app).getNextStartedService();
    }

    /** Loads the channels and creates the service that DownloadActivity starts. */
    PlayerService loadChannelsAndService() throws InterruptedException {
        loadChannels();
        return Robolectric.buildService(PlayerService.class).create().get();
    }

    PlayerActivity openPlayer(int channel) {
        // Set before the activity is built, which selects the channel the player opens on.
        PlayerService.currentChannelNum = channel;
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    Class<?> nextActivity() throws ClassNotFoundException {
        return Class.forName(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The last broadcast sent with the action, or null. */
    Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the end, so the most recent matching broadcast is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    PlayData played() {
        // Needs a PLAY broadcast to exist already; otherwise broadcast returns null and this call
        // throws, so callers wait for one first.
        return broadcast(PlayerService.PLAY_ACTION).getParcelableExtra(PlayerService.EXTRA_PLAY_DATA);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    /** Runs the main looper, its clock in step, until the condition holds while the app's threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 passes of 100 ms looper time plus a 50 ms sleep: about 30 s of looper time
        // and 15 s of sleep before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
