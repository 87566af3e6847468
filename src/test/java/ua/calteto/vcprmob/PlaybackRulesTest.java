/*
 * Tests the small rules behind playback. They cover which streams and channels JSONParsingChannel
 * keeps, how listener pages are read, how a millisecond count becomes the elapsed-time label, and
 * the bitrate value that is broadcast for channels' first streams.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.junit.Test;

public class PlaybackRulesTest extends RadioTestCase {

    @Test
    public void parserDropsABadStreamAloneAndAChannelLeftWithoutStreams() throws Exception {
        // The raw list is fetched and parsed in the test, so fields can be removed before the
        // app's parser sees it.
        JSONArray list = new JSONArray(Jsoup.connect(url("/channels")).ignoreContentType(true).execute().body());
        // Channel 0 loses only its second stream, which lacks bitrate; channel 1's single stream
        // lacks s_type, which drops that whole channel, so City News moves up to index 1.
        list.getJSONObject(0).getJSONArray("channels").getJSONObject(1).remove("bitrate");
        list.getJSONObject(1).getJSONArray("channels").getJSONObject(0).remove("s_type");

        ArrayList<ChannelData> channels = JSONParsingChannel.ParseChannels(list);
        assertEquals(2, channels.size());
        assertEquals("City News", channels.get(1).getName());
        assertEquals(1, channels.get(0).getStreams().size());
        HashMap<String, String> rock = channels.get(0).getStreams().get(0);
        assertEquals("mp3 128 kbps", rock.get("name"));
        assertEquals(url("/stream/rock128/status.xsl"), rock.get("listener"));
        assertNull(channels.get(1).getStreams().get(0).get("listener"));
    }

    @Test
    public void listenerPagesAreReadByStreamType() throws Exception {
        loadChannels();
        String shoutcast = app.getChannels().get(1).getStreams().get(0).get("listener");
        assertEquals(url("/stream/jazz/7.html"), shoutcast);
        // The page read for channel 1 gives -0, and the one for channel 2 gives an empty string.
        assertEquals("-0", openPlayer(1).getListenerCount(shoutcast));
        assertEquals("", openPlayer(2).getListenerCount(app.getChannels().get(2).getStreams().get(0).get("listener")));
    }

    @Test
    public void elapsedTimeIsMinutesAndPaddedSecondsWithHoursOnlyWhenThereAreAny() {
        PlayerActivity player = new PlayerActivity();
        // 9000 ms is 0 min 9 s; 3725000 ms is 1 h 2 min 5 s, shown with hours and minutes unpadded
        // and seconds padded to two digits.
        assertEquals("0:09", player.milliSecondsToTimer(9000));
        assertEquals("10:30", player.milliSecondsToTimer(630000));
        assertEquals("1:2:05", player.milliSecondsToTimer(3725000));
    }

    @Test
    public void sampleRateIs22050OnlyForMp3Under64Kbps() throws Exception {
        loadChannels();
        // Channel 0's first stream is mp3 128 kbps and is sent with 44100, as is channel 1's first
        // stream; PlayerTest shows the 32 kbps stream getting 22050.
        openPlayer(0).findViewById(R.id.play).performClick();
        assertEquals(44100, played().bitrate);
        openPlayer(1).findViewById(R.id.play).performClick();
        assertEquals(44100, played().bitrate);
    }
}
