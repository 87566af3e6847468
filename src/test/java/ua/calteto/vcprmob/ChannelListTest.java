/*
 * Follows the way from launch to a loaded channel list. It covers the launcher activity routing to
 * DownloadActivity or back to the tile menu, the download with its progress dialog, logos and
 * service start, and the error dialog for an unreachable, empty or broken list. It also covers the
 * effect of the first preference row on the next download. Every test reads its results from the
 * starts and broadcasts that the shadow application records.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import radioserver.RadioServer;

public class ChannelListTest extends RadioTestCase {

    @Test
    public void launcherReadsTheLinkOpensDownloadAndLaterReturnsToTheScreenInFront() throws Exception {
        // The manifest's launcher intent, reused below to start ChangeActivity a second time.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ChangeActivity.class.getName(), launch.getComponent().getClassName());
        // ChangeActivity finishes during its own setup; with no channels loaded yet, the start it
        // leaves behind is DownloadActivity.
        assertTrue(Robolectric.buildActivity(ChangeActivity.class, launch).setup().get().isFinishing());
        // The app's url field must equal the first line of the link asset.
        assertEquals(Files.readAllLines(Paths.get("src/main/assets/link")).get(0), app.url);
        assertEquals(DownloadActivity.class, nextActivity());

        loadChannels();
        Robolectric.buildActivity(TileMenuActivity.class).setup();
        // With channels loaded and a tile menu built, a second launch must route to
        // TileMenuActivity instead of downloading again.
        Robolectric.buildActivity(ChangeActivity.class, launch).setup();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(TileMenuActivity.class.getName(), back.getComponent().getClassName());
        // Both flags together ask for the existing tile menu to be reused, with the activities
        // above it cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void channelListLoadsWithLogosStartsTheServiceAndOpensTheTileMenu() throws Exception {
        app.url = url("/channels");
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Right after setup the latest dialog is the progress dialog; it must be hidden once the
        // activity has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(download::isFinishing);

        assertFalse(progress.isShowing());
        ArrayList<ChannelData> channels = app.getChannels();
        assertEquals(3, channels.size());
        assertEquals("Rock Wave", channels.get(0).getName());
        // A logo 128 px wide on the third channel shows that logos are fetched as part of the
        // download.
        assertEquals(128, channels.get(2).getLogo().getWidth());
        // Besides opening the tile menu, a successful download starts PlayerService.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TileMenuActivity.class, nextActivity());
    }

    @Test
    public void unreachableEmptyOrBrokenListShowsTheErrorDialogWhoseOkClosesTheScreen() throws Exception {
        // Stopped right away, so its port no longer answers and the download fails to connect.
        RadioServer gone = new RadioServer(0, SERVER_DATA);
        gone.stop();
        String list = new String(Files.readAllBytes(SERVER_DATA.resolve("channels.json")), "UTF-8");
        RadioServer empty = serverOf("[]");
        // The first half of the real list, which lacks its closing bracket and so is not valid
        // JSON.
        RadioServer broken = serverOf(list.substring(0, list.length() / 2));
        try {
            // All three kinds of failure must end the same way: an error dialog with the
            // channel-loading title, and the activity stays open until OK is clicked.
            for (RadioServer failing : Arrays.asList(gone, empty, broken)) {
                DownloadActivity download = download("http://localhost:" + failing.port() + "/channels");
                AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(app.getString(R.string.error_channels_loading), shadowOf(error).getTitle());
                assertFalse(download.isFinishing());
                error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Idles the looper so work posted by the click runs before isFinishing is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(download.isFinishing());
            }
        } finally {
            // gone is already stopped; the other two are stopped here even when an assertion
            // fails.
            empty.stop();
            broken.stop();
        }
        assertEquals(0, app.getChannels().size());
    }

    @Test
    public void autostartSettingMakesTheNextListLoadOpenThePlayerPlaying() throws Exception {
        loadChannels();
        // The settings button starts the Setting activity, whose first preference row is then
        // clicked; the rest of the test shows what that does to the next download.
        openPlayer(0).findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        ListView preferences = Robolectric.buildActivity(Setting.class, settings).setup().get().getListView();
        shadowOf(preferences).performItemClick(0);

        // After the click, the next successful download opens PlayerActivity instead of the tile
        // menu, and the player starts channel 0's first stream by itself.
        download(url("/channels"));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        Robolectric.buildActivity(PlayerActivity.class, player).setup();
        waitFor(() -> broadcast(PlayerService.PLAY_ACTION) != null);
        assertEquals(url("/stream/rock128"), played().url);
    }

    /**
     * Writes the given list next to a copy of the normal titles file in a new temp directory, so
     * only the list differs from the usual server data.
     */
    private static RadioServer serverOf(String list) throws Exception {
        Path data = Files.createTempDirectory("radio");
        Files.write(data.resolve("channels.json"), list.getBytes("UTF-8"));
        Files.copy(SERVER_DATA.resolve("titles.txt"), data.resolve("titles.txt"));
        return new RadioServer(0, data);
    }
}
