package ua.calteto.vcprmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import radioserver.RadioServer;

public class PlayerServiceTest extends RadioTestCase {

    @Test
    public void ringingCallStopsPlaybackAndItsEndStartsItAgain() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        waitFor(() -> shown(player, R.id.stop) && phone.getListener() != null);

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> shown(player, R.id.play));
        assertFalse(PlayerService.playerStarted);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> shown(player, R.id.stop) && PlayerService.playerStarted);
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
        server = new RadioServer(port, SERVER_DATA);
        waitFor(() -> text(player, R.id.title).equals("Morning Song"));
    }

    @Test
    public void streamThatDoesNotAnswerIsTriedAgainUntilTheUserStops() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        server.stop();
        player.findViewById(R.id.play).performClick();
        waitFor(() -> broadcast(PlayerService.EXCEPTION_ACTION) != null);
        assertTrue(broadcast(PlayerService.EXCEPTION_ACTION).getBooleanExtra(PlayerService.EXTRA_RECONNECT, false));
        waitFor(() -> text(player, R.id.title).equals(app.getString(R.string.reconnecting_message)));

        player.findViewById(R.id.stop).performClick();
        waitFor(() -> shown(player, R.id.play));
        waitFor(() -> true);
        assertFalse(PlayerService.playerStarted);
        assertEquals("", text(player, R.id.title));
    }
}
