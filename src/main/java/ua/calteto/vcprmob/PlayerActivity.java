/*
 * Plays a radio channel's streams by sending broadcasts to a player service, and shows the
 * playback state, elapsed time, stream title and listener count. start() builds a PlayData from
 * the selected stream's map and broadcasts "play". While the activity is resumed, the service's
 * "stopped", "metadata", "exception" and "play_started" broadcasts come back to it and drive the
 * event methods and updateUI(). State is shared through static PlayerService fields
 * (currentChannelNum, playerStarted, checkCall, title, startTime, stoppedByUser) and through
 * streamIndex, the index of the chosen stream in mStreamList. A background Timer polls the
 * stream's listener page, and a main-thread Runnable refreshes the elapsed-time label.
 */
package ua.calteto.vcprmob;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;

/**
 * Screen for the channel chosen in PlayerService.currentChannelNum; the navigation drawer can
 * switch channels without leaving the screen.
 */
public class PlayerActivity extends NavigationMenuActivity implements View.OnClickListener {

    private static final String TAG = "PlayerActivity";

    private ImageButton btnInfo;

    private ImageButton btnPlay;
    private ImageButton btnStop;
    private ImageButton btnSettings;
    private ImageView imgLogo;
    private ImageButton btnChange;
    private TextView txtMetaTitle;
    private TextView txtListeners;
    private TextView time;
    long currentDuration = 0;
    static Context cntx;
    private Handler uiHandler;
    /**
     * Index into mStreamList of the stream being played or requested. readSettings() resets it to
     * 0, and every successful get* lookup overwrites it with its argument.
     */
    int streamIndex;
    private BroadcastReceiver serviceEventsBroadcastReceiver;
    private String Stream;

    boolean status = true;
    long timeInMilliseconds = 0L;
    boolean firstLauncher = false;
    /**
     * Set when the user picks another stream or channel, so the next reconnecting update shows the
     * loading text instead of the reconnect message. It is cleared after that one use, or when a
     * "stopped" event arrives.
     */
    private boolean channelChanged = false;

    private SharedPreferences prefs;

    private String Title = "";

    private boolean auto_start;

    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Created while the activity is constructed on the main thread, so the autostart and
     * elapsed-time runnables it posts run on the UI thread.
     */
    private Handler customHandler = new Handler();
    private Timer listenerTimer;

    /**
     * Each map describes one stream. The keys read here are "name", "stream", "encoding",
     * "bitrate", "samplerate", "type" and "listener".
     */
    private ArrayList<HashMap<String, String>> mStreamList = new ArrayList<HashMap<String, String>>();

    private Variable mChannelManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);


        // The application object is cast to Variable, which holds the channel list, and this
        // activity is recorded as the current one.
        mChannelManager = (Variable) getApplicationContext();
        mChannelManager.setCurrentActivity(this.getClass());

        mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Set the ICY URL stream handler:
        try {
            // The JVM accepts a URL stream handler factory only once and throws an Error on a
            // second call, so the catch takes Throwable. Returning null for any protocol except
            // "icy" leaves those protocols to the default handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d(TAG, "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    return null;
                }
            });

        } catch (Throwable t) {
            Log.w(TAG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);

        }


        // initialize views
        btnPlay = (ImageButton) findViewById(R.id.play);
        btnStop = (ImageButton) findViewById(R.id.stop);

        btnInfo = (ImageButton) findViewById(R.id.info);

        btnSettings = (ImageButton) findViewById(R.id.settings);

        imgLogo = (ImageView) findViewById(R.id.imageView1);

        imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());


        btnChange = (ImageButton) findViewById(R.id.change);
        txtMetaTitle = (TextView) findViewById(R.id.title);
        txtListeners = (TextView) findViewById(R.id.listener);
        time = (TextView) findViewById(R.id.time);


        // The volume slider is set up before the click listeners are attached and before
        // readSettings() runs.
        initControls();

        btnInfo.setOnClickListener(this);
        btnChange.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        uiHandler = new Handler();
        cntx = this.getBaseContext();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CaviarDreams.ttf");

        txtMetaTitle.setTypeface(tf);


        readSettings();

        // Autostart happens only when enabled, in portrait, and when the service is not already
        // playing. The 200 ms delay lets onCreate finish before start() shows text or a dialog.
        if ((auto_start) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && !(PlayerService.playerStarted)) {
            customHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, "Autostart");
                    PlayerService.checkCall = true;
                    start(streamIndex);
                    prefs.edit().putBoolean("autostart", false);
                }
            }, 200);
        }


        // The task runs on the Timer's own thread, first immediately and then every 5000 ms.
        // getListenerCount() blocks on the network there, and only the finished text is handed
        // to uiHandler, because views may be touched only on the main thread.
        listenerTimer = new Timer();
        listenerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String s;
                try {
                    if (PlayerService.playerStarted) {
                        s = getListenerCount(mStreamList.get(streamIndex).get("listener"));
                    } else {
                        s = "";
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtListeners.setText(s);

                        }
                    });
                } catch (Exception e) {
                    // A failed poll is ignored, so the label keeps its previous text until a later
                    // poll succeeds.
                    e.getMessage();
                }
            }
        }, 0L, 5000);
    }

    /**
     * Item labels are taken in list order, so the index the dialog returns equals the stream's
     * index in mStreamList. Picking an item flags a channel change and restarts playback on that
     * stream.
     */
    void showStreamDialog() {
        CharSequence[] chars = new CharSequence[mStreamList.size()];
        int i;
        for (i = 0; i < mStreamList.size(); i++) {
            chars[i] = mStreamList.get(i).get("name");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_stream_dialog_title)
                .setItems(chars, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int item) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                channelChanged = true;
                                PlayerService.checkCall = true;
                                PlayerActivity.this.streamIndex = item;
                                start(streamIndex);
                            }
                        });
                    }
                }).show();
    }

    /**
     * Downloads the page at url with an 8 second timeout and reduces it to plain text. For
     * "icecast" it keeps the text between 11 characters past "Listeners:" and "Peak": "Listeners:
     * 42 Peak" gives "-42 ". For "shoutcast1" it keeps the first comma-separated field: "17,1,..."
     * gives "-17". Any other type returns the whole text. If the connection fails it returns the
     * empty string.
     */
    public String getListenerCount(String url) {
        String text = "";
        try {
            Document doc = Jsoup.connect(url).timeout(8000).userAgent("Mozilla").get();
            HtmlToPlainText formatter = new HtmlToPlainText();
            text = formatter.getPlainText(doc);
            if (mStreamList.get(streamIndex).get("type").equals("icecast")) {
                text = "-" + text.substring(text.indexOf("Listeners:") + 11, text.indexOf("Peak"));
            } else if (mStreamList.get(streamIndex).get("type").equals("shoutcast1")) {
                String[] components = text.split(",");
                text = "-" + components[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * An intent with extras takes precedence over the saved preference. If the extras lack
     * "autostart", getBoolean yields false. It also runs from onStart(), so every return to the
     * screen selects stream 0 again.
     */
    private void readSettings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                auto_start = extras.getBoolean("autostart");

            } else {
                auto_start = prefs.getBoolean("autostart", false);
            }
            streamIndex = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slider spans 0 to the music stream's maximum volume and starts at the current level.
     * Each change writes the level straight to the music stream with no flags. This includes the
     * programmatic setProgress calls in onKeyDown, which write back the volume just read.
     */
    private void initControls() {
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.volume_bar);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));


            volumeSeekbar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar arg0, int progress,
                                                      boolean arg2) {
                            audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing before posting keeps exactly one elapsed-time loop running, even if the start event
     * arrives twice.
     */
    public void playerStartedEvent() {

        customHandler.removeCallbacks(updateTimerThread);
        customHandler.post(updateTimerThread);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                currentDuration = 0;
            }
        });


    }

    public void playerStoppedEvent(final boolean reconnecting) {

        // Stopping the loop before clearing the label keeps a pending tick from writing the time
        // back.
        customHandler.removeCallbacks(updateTimerThread);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                time.setText("");
            }
        });

    }

    /**
     * Formats as [h:]m:ss, and minutes are not zero-padded. 3,725,000 ms gives hours 1, remainder
     * 125,000, minutes 2 and seconds 5, so "1:2:05". 65,000 ms gives "1:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours > 0) {
            finalTimerString = hours + ":";
        }
        // Prepending 0 to seconds if it is one digit
        String secondsString = "";
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }

    public void playerExceptionEvent(final boolean reconnecting) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The no-connection dialog appears only for a final failure that the user did not
                // cause by stopping. Its positive button opens the wireless settings in a new
                // task.
                if (!(reconnecting) && !(PlayerService.stoppedByUser)) {
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.error).setMessage(R.string.no_connection).setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
                }
                if (PlayerService.playerStarted) {
                    playerStoppedEvent(reconnecting);
                }

                // While reconnecting, the stop button and the title stay as they are, so the user
                // can still cancel. Only the elapsed-time loop and label are cleared.
                if (!(reconnecting)) {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.INVISIBLE);
                }
                if (!(reconnecting)) txtMetaTitle.setText("");
                customHandler.removeCallbacks(updateTimerThread);
                time.setText("");
            }
        });
    }

    /**
     * Posts the service's current title to the label. The marquee scrolls only while the view is
     * selected, and a repeat limit of -1 repeats it without end.
     */
    private void playerMetadataEvent() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "playerMetadataEvent()");
                txtMetaTitle.setText(PlayerService.title);
                txtMetaTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtMetaTitle.setMarqueeRepeatLimit(-1);
                txtMetaTitle.setSelected(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.stop:
                    // checkCall is set on the static service field before each start or stop
                    // broadcast. Play always uses the currently chosen stream.
                    PlayerService.checkCall = false;
                    stop();
                    break;
                case R.id.play:
                    PlayerService.checkCall = true;
                    start(streamIndex);
                    break;
                case R.id.settings:
                    status = false;

                    Intent i = new Intent(getApplicationContext(), Setting.class);
                    startActivityForResult(i, 100);
                    break;
                case R.id.change:
                    showStreamDialog();
                    break;

                case R.id.info:
                    Intent info = new Intent(this, InfoActivity.class);
                    startActivityForResult(info, 100);
                    break;
            }
        } catch (Exception e) {
            Log.e("AACPlayerActivity", "exc", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the volume keys, the slider is resynced with the current music volume before the
        // default key handling runs. Every branch returns the superclass result.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            return super.onKeyDown(keyCode, event);
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            return super.onKeyDown(keyCode, event);
        }
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back leaves this screen through the tile menu, which also stops playback and finishes
        // this activity.
        openTileMenuActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        firstLauncher = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        firstLauncher = false;
        status = true;

        // The receiver is created once and reused. It is registered on every resume and
        // unregistered in onPause, and these calls must stay paired, because unregistering a
        // receiver that is not registered throws.
        if (serviceEventsBroadcastReceiver == null) {
            serviceEventsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (PlayerService.STOPPED_ACTION.equals(intent.getAction())) {
                        boolean reconnecting = intent.getBooleanExtra(PlayerService.EXTRA_RECONNECT, false);
                        playerStoppedEvent(reconnecting);
                        // The button state is refreshed after each service event, with the event's
                        // reconnect flag.
                        updateUI(reconnecting);
                        channelChanged = false;
                    } else if (PlayerService.METADATA_ACTION.equals(intent.getAction())) {
                        playerMetadataEvent();
                    } else if (PlayerService.EXCEPTION_ACTION.equals(intent.getAction())) {
                        boolean reconnecting = intent.getBooleanExtra(PlayerService.EXTRA_RECONNECT, false);
                        playerExceptionEvent(reconnecting);
                        updateUI(reconnecting);
                    } else if (PlayerService.PLAY_STARTED_ACTION.equals(intent.getAction())) {
                        playerStartedEvent();
                        updateUI(false);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter(PlayerService.STOPPED_ACTION);
        intentFilter.addAction(PlayerService.METADATA_ACTION);
        intentFilter.addAction(PlayerService.EXCEPTION_ACTION);
        intentFilter.addAction(PlayerService.PLAY_STARTED_ACTION);
        registerReceiver(serviceEventsBroadcastReceiver, intentFilter);
        // Syncs the buttons with the service state, which may have changed while the screen was
        // paused.
        updateUI(false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(serviceEventsBroadcastReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listenerTimer.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        prefs.edit().putBoolean("autostart", true);
    }

    /**
     * getUrl() returns null when change is outside mStreamList. In that case a server-error dialog
     * appears, and its OK button broadcasts "stop_serice" and shows the play button.
     */
    private void start(int change) {
        if (getUrl(change) == null) {
            new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.server_error).setMessage(R.string.try_later).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.INVISIBLE);
                }
            }).create().show();

        } else {

            txtMetaTitle.setText(R.string.loading);
            int sampleRate = getSampleRate(change);
            // When the map has no sample rate, an "mp3" stream under 64 kbps gets 22050 and
            // anything else gets 44100. For example, name "MP3 32k" with bitrate 32 gives 22050. A
            // missing bitrate parses as -1, which is also below 64.
            if (sampleRate == -1) {
                Log.d(TAG, "No sample rate specified");
                int bitrate = getBitrate(change);
                Log.d(TAG, "Bitrate is " + bitrate);

                if (isMp3Stream(change) && (bitrate < 64)) {
                    sampleRate = 22050;
                } else {
                    sampleRate = 44100;
                }
            }
            // getUrl() is called again here, and each lookup also sets streamIndex to change, so
            // streamIndex ends up pointing at the stream just requested.
            PlayData playData = new PlayData(getUrl(change), getCharacterEncoding(change), sampleRate);

            Intent intent = new Intent(PlayerService.PLAY_ACTION);
            intent.putExtra(PlayerService.EXTRA_PLAY_DATA, playData);
            sendBroadcast(intent);

        }
    }




    private void stop() {
        sendBroadcast(new Intent(PlayerService.STOP_ACTION));

    }

    /**
     * Buttons follow PlayerService.playerStarted, except that reconnecting always shows stop.
     * playerMetadataEvent() only posts its update, so when playing, the title it writes lands
     * after the setText("") below and restores the stream title.
     */
    private void updateUI(boolean reconnecting) {
        if (PlayerService.playerStarted) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            customHandler.removeCallbacks(updateTimerThread);
            customHandler.post(updateTimerThread);
            playerMetadataEvent();
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
        }

        if (reconnecting) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);

            if (channelChanged) {
                txtMetaTitle.setText(R.string.loading);
                channelChanged = false;
            } else {
                String reconnectStr = getString(R.string.reconnecting_message);
                // The reconnect message is written only when the label shows something else, so
                // repeated reconnect events do not reset the same text.
                if (!reconnectStr.equals(txtMetaTitle.getText().toString())) {
                    txtMetaTitle.setText(reconnectStr);
                }
            }



        } else {
            txtMetaTitle.setText("");
        }

        txtListeners.setText("");
        time.setText("");

    }

    /**
     * Returns null when the index or list lookup fails, and updates streamIndex only on success.
     * A missing "stream" key yields null without an exception.
     */
    private String getUrl(int stream) {
        String ret;
        try {
            ret = mStreamList.get(stream).get("stream");
            streamIndex = stream;
        } catch (Exception e) {
            e.getMessage();
            ret = null;
        }
        return ret;
    }

    /**
     * Falls back to "utf-8" only when the lookup throws. A missing key returns null.
     */
    private String getCharacterEncoding(int stream) {
        String ret;
        try {
            ret = mStreamList.get(stream).get("encoding");
            streamIndex = stream;
        } catch (Exception e) {
            e.getMessage();
            ret = "utf-8";
        }
        return ret;
    }

    /**
     * Returns -1 when the key is missing or not an integer, because parseInt throws on null or
     * non-numeric text.
     */
    private int getBitrate(int stream) {
        int ret;
        try {
            ret = Integer.parseInt(mStreamList.get(stream).get("bitrate"));
            streamIndex = stream;
        } catch (Exception e) {
            e.getMessage();
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns -1 under the same conditions, and start() takes -1 to mean "derive a rate".
     */
    private int getSampleRate(int stream) {
        int ret;
        try {
            ret = Integer.parseInt(mStreamList.get(stream).get("samplerate"));
            streamIndex = stream;
        } catch (Exception e) {
            e.getMessage();
            ret = -1;
        }
        return ret;
    }

    /**
     * Case-insensitive check of the stream's display name. It throws if the index is out of range
     * or the name is absent.
     */
    private boolean isMp3Stream(int stream) {
        return mStreamList.get(stream).get("name").toLowerCase().startsWith("mp3");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the navigation drawer; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            mDrawer.openDrawer(GravityCompat.START);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        readSettings();
    }

    /**
     * Records the tile menu as current, clears checkCall, stops playback and finishes this
     * activity, so the player screen does not stay on the back stack.
     */
    private void openTileMenuActivity(){
        mChannelManager.setCurrentActivity(TileMenuActivity.class);
        PlayerService.checkCall = false;
        stop();
        Intent tile = new Intent(PlayerActivity.this, TileMenuActivity.class);
        startActivity(tile);
        finish();
    }

    @Override
    protected void selectDrawerItem(NavigationMenuActivity.DrawerItem item) {

        // Any item other than "all channels" is looked up by name among the channels. With no
        // match, currentChannelNum stays unchanged and the same channel is restarted.
        if(!getString(R.string.all_channels).equals(item.getItemName())){
            for(int i=0; i < mChannelManager.getChannels().size(); i++){
                if(mChannelManager.getChannels().get(i).getName().equals(item.getItemName())) {
                    PlayerService.currentChannelNum = i;
                    Log.d("NavigationDrawer",String.format("%d channel item has been selected", i));
                    break;
                }
            }

            mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();
            imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());
            channelChanged = true;
            PlayerService.checkCall = true;
            // readSettings() resets streamIndex to 0, so a new channel always begins with its first
            // stream.
            readSettings();
            start(streamIndex);

            mDrawer.closeDrawers();
        }

        else {
            openTileMenuActivity();
        }
    }


    /**
     * Every 300 ms the elapsed time is recomputed from the service's startTime and reposted. The
     * difference is meaningful only if startTime comes from SystemClock.uptimeMillis() too. The
     * loop stops only through removeCallbacks.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            Log.i(TAG, "run: updateTimerThread");
            timeInMilliseconds = SystemClock.uptimeMillis() - PlayerService.startTime;
            time.setText(milliSecondsToTimer(timeInMilliseconds));
            customHandler.postDelayed(this, 300);
        }

    };
}
