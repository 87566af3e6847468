/*
 * Tests the player screen and its notification. Play and stop swap the buttons, drive the
 * service's foreground state and run the elapsed time; the stream title and listener count reach
 * labels; the change dialog switches streams. The seek bar and the volume keys share the music
 * volume, and the info screen opens mail and web intents. The notification's button and its tap
 * act on playback. The notification is read by inflating its RemoteViews into a FrameLayout.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerTest extends RadioTestCase {

    @Test
    public void playAndStopButtonsDriveTheServiceTheButtonsAndTheTime() throws Exception {
        PlayerService service = loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        waitFor(() -> shown(player, R.id.stop));
        assertFalse(shown(player, R.id.play));
        assertTrue(PlayerService.playerStarted);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The label uses the m:ss form of milliSecondsToTimer.
        waitFor(() -> text(player, R.id.time).equals("0:02"));

        player.findViewById(R.id.stop).performClick();
        waitFor(() -> shown(player, R.id.play));
        assertFalse(shown(player, R.id.stop));
        // Stop empties the time label.
        assertEquals("", text(player, R.id.time));
        assertTrue(shadowOf(service).isForegroundStopped());
        // One more looper pass before playerStarted is read.
        waitFor(() -> true);
        assertFalse(PlayerService.playerStarted);
    }

    @Test
    public void streamTitleReachesTheTitleLabelAndTheNotification() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        waitFor(() -> text(player, R.id.title).equals("Morning Song"));
        View content = notificationContent();
        assertEquals("On air: Morning Song", ((TextView) content.findViewById(R.id.tvSubtitle)).getText().toString());
    }

    @Test
    public void changeButtonListsTheStreamsAndPlaysThePickedOne() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.change).performClick();
        AlertDialog streams = ShadowAlertDialog.getLatestAlertDialog();
        // Items are the stream names in the channel's order, so item 1 is the 32 kbps stream.
        assertArrayEquals(new CharSequence[] {"mp3 128 kbps", "mp3 32 kbps"}, shadowOf(streams).getItems());
        shadowOf(streams).clickOnItem(1);
        waitFor(() -> broadcast(PlayerService.PLAY_ACTION) != null);
        assertEquals(url("/stream/rock32"), played().url);
        // That stream is sent with 22050, against 44100 for the 128 kbps one.
        assertEquals(22050, played().bitrate);
        // The listener page of the picked stream must answer -1.
        waitFor(() -> player.getListenerCount(url("/stream/rock32/status.xsl")).trim().equals("-1"));
    }

    @Test
    public void listenerCountShowsBesideTheTitleWhilePlaying() throws Exception {
        loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        waitFor(() -> text(player, R.id.listener).trim().equals("-1"));
    }

    @Test
    public void seekBarSetsTheMusicVolumeAndVolumeKeysMoveIt() throws Exception {
        loadChannels();
        PlayerActivity player = openPlayer(0);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        SeekBar volume = player.findViewById(R.id.volume_bar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        // Seek bar progress maps one to one onto the music stream's volume index.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Volume is first set straight to 9; after the volume-up key the bar must match whatever
        // the audio manager now reports.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
    }

    @Test
    public void infoShowsTheDescriptionAndOpensMailAndTheWebsite() throws Exception {
        loadChannels();
        openPlayer(1).findViewById(R.id.info).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        assertEquals(app.getChannels().get(1).getDescription(), text(info, R.id.info));

        info.findViewById(R.id.email_second).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.brand_email), mail.getDataString());
        info.findViewById(R.id.copyright_notice).performClick();
        assertEquals(app.getString(R.string.radiotochka_website), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationButtonTogglesPlaybackAndATapComesBackThroughChangeActivity() throws Exception {
        PlayerService service = loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        player.findViewById(R.id.play).performClick();
        waitFor(() -> shown(player, R.id.stop));

        // The notification's button shows pause while playing and play while stopped.
        assertEquals(R.drawable.ic_pause_circle, iconOf(notificationContent()));
        notificationContent().findViewById(R.id.ivPlay).performClick();
        // The button's click only queues a service start, which the test delivers to the created
        // service by hand, with start ids 2 and then 3.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(() -> shown(player, R.id.play));
        assertFalse(PlayerService.playerStarted);
        assertEquals(R.drawable.ic_play_circle, iconOf(notificationContent()));
        notificationContent().findViewById(R.id.ivPlay).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        waitFor(() -> shown(player, R.id.stop));

        // The notification's content intent opens ChangeActivity, which here routes on to
        // PlayerActivity.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(ChangeActivity.class, tap).setup();
        assertEquals(PlayerActivity.class, nextActivity());
    }

    @Test
    public void notificationsActivityClosesAsSoonAsItOpens() {
        // Notifications finishes already during create.
        assertTrue(Robolectric.buildActivity(Notifications.class).create().get().isFinishing());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Returns the first notification the manager holds.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private View notificationContent() {
        // Inflates the notification's RemoteViews into a new parent so its views can be found and
        // clicked.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private static int iconOf(View content) {
        // The resource id the ivPlay drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) content.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }
}
