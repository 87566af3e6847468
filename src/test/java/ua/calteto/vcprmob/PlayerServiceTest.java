/*
 * Tests PlayerService from the outside, through the player screen, the telephony shadow and the
 * server. A ringing call stops playback and its end restarts it, and a stream that drops or never
 * answers is retried with the reconnecting message until the user stops. Tearing down the player
 * and the service must leave no timer thread, looper task or call listener behind. Progress is
 * seen only through views, static fields of PlayerService and recorded broadcasts.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import radioserver.RadioServer;

public class PlayerServiceTest extends RadioTestCase {

    @Test
    public void ringingCallStopsPlaybackAndItsEndStartsItAgain() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        // Waits until playback shows the stop button and the service has registered its call
        // listener with the telephony manager.
        waitFor(() -> shown(player, R.id.stop) && phone.getListener() != null);
        // A second of looper time before the ring means a listener registered more than once would
        // show up as more than one STOPPED broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        long stops = stoppedBroadcasts();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("one call listener, however long it played", stops + 1, stoppedBroadcasts());
        waitFor(() -> shown(player, R.id.play));
        assertFalse(PlayerService.playerStarted);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> shown(player, R.id.stop) && PlayerService.playerStarted);
        // Stopping the server after the restart checks that restarted playback reconnects as well.
        server.stop();
        waitFor(() -> text(player, R.id.title).equals(app.getString(R.string.reconnecting_message)));
    }

    @Test
    public void streamThatDropsIsStartedAgainWithTheReconnectingMessage() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        waitFor(() -> text(player, R.id.title).equals("Morning Song"));

        int port = server.port();
        server.stop();
        waitFor(() -> text(player, R.id.title).equals(app.getString(R.string.reconnecting_message)));
        assertTrue(shown(player, R.id.stop));
        // The new server reuses the old port, so the stream url the player already holds points at
        // it again.
        server = new RadioServer(port, SERVER_DATA);
        waitFor(() -> text(player, R.id.title).equals("Morning Song"));
    }

    @Test
    public void streamThatDoesNotAnswerIsTriedAgainUntilTheUserStops() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        server.stop();
        player.findViewById(R.id.play).performClick();
        // Starting a stream against the stopped server fails, and the exception broadcast carries
        // EXTRA_RECONNECT set to true.
        waitFor(() -> broadcast(PlayerService.EXCEPTION_ACTION) != null);
        assertTrue(broadcast(PlayerService.EXCEPTION_ACTION).getBooleanExtra(PlayerService.EXTRA_RECONNECT, false));
        waitFor(() -> text(player, R.id.title).equals(app.getString(R.string.reconnecting_message)));

        player.findViewById(R.id.stop).performClick();
        waitFor(() -> shown(player, R.id.play));
        // One more 100 ms looper pass, so the stop has finished before playerStarted is read.
        waitFor(() -> true);
        assertFalse(PlayerService.playerStarted);
        assertEquals("", text(player, R.id.title));
    }

    @Test
    public void destroyedPlayerAndServiceLeaveNothingRunningOrListening() throws Exception {
        loadChannels();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // Counted before the player exists; after destroy the count must fall back to this number
        // or below.
        long timers = timerThreads();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        player.get().findViewById(R.id.play).performClick();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        waitFor(() -> shown(player.get(), R.id.stop) && phone.getListener() != null);

        player.pause().stop().destroy();
        waitFor(() -> timerThreads() <= timers);
        ShadowLog.clear();
        // Logs are cleared first, so any PlayerActivity log during this second of looper time
        // fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("no elapsed-time loop left", ShadowLog.getLogsForTag("PlayerActivity").isEmpty());

        server.stop();
        // With the server gone the service starts trying to reconnect; the STOP_SERVICE broadcast
        // and destroy must cancel that.
        waitFor(PlayerService::needAttemptReconnect);
        app.sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next task time of zero means the main looper has nothing queued.
        assertEquals("nothing left scheduled", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        long stops = stoppedBroadcasts();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("no call listener left", stops, stoppedBroadcasts());
    }

    /**
     * Counts the STOPPED broadcasts recorded so far; tests compare the count before and after an
     * event.
     */
    long stoppedBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> PlayerService.STOPPED_ACTION.equals(intent.getAction())).count();
    }

    static long timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number by default, so this counts
        // live timers that were not given a name.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }
}
