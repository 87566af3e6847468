/*
 * Streams radio audio as a started service controlled by broadcasts and by the notification's play
 * button, and keeps its state in public static flags that other classes can read. PLAY, STOP and
 * STOP_SERVICE broadcasts reach the receiver registered in onCreate, and the notification toggle
 * arrives through onStartCommand. start() marks the player as started, goes foreground, starts a
 * 250 ms poll and asks MultiPlayer to connect; MultiPlayer reports back through the PlayerCallback
 * methods, which clear or reset the flags and broadcast state changes. While neither playerStarted
 * nor stoppedByUser is set, the poll calls start() again, and while playing it re-registers a
 * phone-call listener that pauses on a ringing or off-hook call. The notification is rebuilt from
 * the static title and flags after each state or metadata change.
 */
package ua.calteto.vcprmob;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class PlayerService extends Service implements PlayerCallback  {
    public static final String EXTRA_PLAY_DATA = "play_data";
    /**
     * Boolean extra on STOPPED and EXCEPTION broadcasts: true when stoppedByUser was false,
     * meaning the poll will try to restart playback.
     */
    public static final String EXTRA_RECONNECT = "reconnect";
    private static final int FOREGROUND_ID = 142;
    private static String TAG = PlayerService.class.getName();
    public static final String PLAY_TOGGLE_ACTION = "play_toggle";
    public static final String STOP_SERVICE = "stop_serice";
    public static final String PLAY_ACTION = "play";
    public static final String STOP_ACTION = "stop";
    public static final String PLAY_STARTED_ACTION = "play_started";
    public static final String METADATA_ACTION = "metadata";
    public static final String EXCEPTION_ACTION = "exception";
    public static final String STOPPED_ACTION = "stopped";
    /**
     * Latest StreamTitle metadata value, shown in the notification and cleared when the user stops
     * playback.
     */
    public static String title = "";
    public static int currentChannelNum = 0;
    /**
     * Set in start() before the stream has connected, and cleared only by playerStopped and
     * playerException.
     */
    public static boolean playerStarted = false;
    public static long startTime = 0;
    /**
     * True after a stop by the user or by a phone call; it blocks automatic restarts and makes
     * stop() drop the foreground state and the poll.
     */
    public static boolean stoppedByUser = false;
    /**
     * An ended call resumes playback only while this is true.
     */
    public static boolean checkCall = false;

    private PlayData playData;

    /**
     * Records that the call listener paused playback, so the idle state knows whether to resume.
     */
    private boolean stoppedByCall = false;

    private BroadcastReceiver actionReceiver;
    /**
     * Lets stop() skip reposting the notification that onDestroy has just cancelled.
     */
    private boolean isDestroyed = false;
    /**
     * Passing this makes the service receive the player's PlayerCallback events.
     */
    private MultiPlayer multiPlayer = new MultiPlayer(this, 1200, 700);
    private Handler handler = new Handler();
    private int connectAttemptsLeft = 0;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    private static final int CONNECTION_TRY_COUNT = 5;
    /**
     * True when the stream stopped without a user request; for example, after a network drop
     * playerStopped leaves playerStarted false and stoppedByUser false, so this returns true and
     * the notification shows the reconnecting text.
     */
    public static boolean needAttemptReconnect(){
        return !(playerStarted || stoppedByUser);
    }
    @Override
    public void onCreate() {
        System.out.println("DownloadService::onCreate");
        super.onCreate();
        registerBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the toggle from the notification button is handled; a null intent is ignored, and
        // START_NOT_STICKY keeps the system from recreating the service on its own after it is
        // killed.
        if (intent != null && PLAY_TOGGLE_ACTION.equals(intent.getAction())){
            if (playerStarted){
                stoppedByUser = true;
                stop();
            } else {
                stoppedByUser = false;
                start();
            }

        }
        return START_NOT_STICKY;
    }

    private void registerBroadcast() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PLAY_ACTION.equals(intent.getAction())) {
                    // stoppedByUser is cleared and playData replaced before start(), so the poll
                    // may reconnect and any later start() uses the new URL.
                    connectAttemptsLeft = CONNECTION_TRY_COUNT;
                    stoppedByUser = false;
                    playData = intent.getParcelableExtra(EXTRA_PLAY_DATA);
                    start();
                } else if (STOP_ACTION.equals(intent.getAction())) {
                    stoppedByUser = true;
                    stop();
                } else if (STOP_SERVICE.equals(intent.getAction())) {
                    stoppedByUser = true;
                    stop();
                    // Stops playback first, then ends the service, which runs onDestroy.
                    stopSelf();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(PLAY_ACTION);
        intentFilter.addAction(STOP_ACTION);
        intentFilter.addAction(STOP_SERVICE);
        registerReceiver(actionReceiver, intentFilter);
    }

    private void unregisterBroadcast() {
        // unregisterReceiver throws if the receiver is not registered, so a failure here is only
        // logged.
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void stopService(Activity activity) {
        // Uses a broadcast, so no binding is needed; the service's receiver stops playback and the
        // service.
        activity.sendBroadcast(new Intent(STOP_SERVICE));
    }

    @Override
    public void onDestroy() {
        // Set first so any later stop() skips reposting the notification.
        isDestroyed = true;
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(FOREGROUND_ID);
        unregisterBroadcast();
        // Removes the poll so nothing restarts playback after destruction.
        handler.removeCallbacksAndMessages(null);
        if (listener != null)
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
    public Notification makeNormalNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        // While the tile menu is the current screen, the play button is hidden and the subtitle
        // reads "all channels".
        if (((Variable) getApplicationContext()).getCurrentActivity() == TileMenuActivity.class) {
            remoteViews.setViewVisibility(R.id.ivPlay, View.INVISIBLE);
            remoteViews.setTextViewText(R.id.tvSubtitle, getString(R.string.all_channels));
        }
        else {
            remoteViews.setViewVisibility(R.id.ivPlay, View.VISIBLE);
            Intent playButtonIntent = new Intent(this, PlayerService.class);
            playButtonIntent.setAction(PlayerService.PLAY_TOGGLE_ACTION);
            PendingIntent pendingIntent = PendingIntent.getService(this, 444, playButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setTextViewText(R.id.tvTitle, getString(R.string.radio) + " " + getText(R.string.app_name));
            String subtitle;
            // Shows the reconnecting text while the stream is down without a user stop, otherwise
            // "on air" with the current title.
            if (needAttemptReconnect()){
                 subtitle = getString(R.string.reconnecting_message);
            } else {
                 subtitle = getString(R.string.on_air) + " " + title;
            }
            remoteViews.setTextViewText(R.id.tvSubtitle, subtitle);
            remoteViews.setOnClickPendingIntent(R.id.ivPlay, pendingIntent);
            // The pause icon appears only while playing and not stopped by the user; every other
            // state shows play.
            if (!(playerStarted && !stoppedByUser)){
                remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_play_circle);
            } else {
                remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_pause_circle);
            }
        }

        // Tapping the notification body opens ChangeActivity; SINGLE_TOP reuses that activity if
        // it is already on top.
        Intent notificationIntent = new Intent(this, ChangeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Notification definition
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_player)
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start commands and broadcasts.
        return null;
    }


    private void start() {
        Log.i(TAG, "start()");
        // A start while already playing switches streams indirectly: stop() with stoppedByUser
        // false only stops MultiPlayer, playerStopped clears playerStarted, and the next poll tick
        // calls start() again with the new playData.
        if (playerStarted) {
            stoppedByUser = false;
           stop();
        } else {
            // With no play data, such as a toggle before any PLAY broadcast, the service stops
            // itself.
            if (playData == null){
                stopSelf();
            }else {
                // Set before the async connect, so further start() calls go to stop() and the poll
                // does not start a second connection.
                playerStarted = true;
                startForeground(FOREGROUND_ID, makeNormalNotification(this));
                // Removing before posting keeps a single poll loop running.
                handler.removeCallbacks(updateCall);
                handler.postDelayed(updateCall, 250);
                startTime = SystemClock.uptimeMillis();
                // The charset is set before playAsync so that incoming metadata is decoded with
                // it.
                multiPlayer.setMetadataCharEnc(playData.metadataCharEnc);
                Log.i(TAG, "playAsync " + playData.url + " bitrate:" + playData.bitrate);
                multiPlayer.playAsync(this.playData.url);
            }

        }
    }

    private void stop() {
        // The else branch runs only when the player is not started and the user stopped it;
        // MultiPlayer has nothing to stop then, so playerStopped(0) is called directly and the
        // STOPPED broadcast still goes out with reconnect false.
        if (playerStarted || !stoppedByUser) {
            Log.i(TAG, "stop()");
            if (stoppedByUser){

                // false keeps the notification visible; it is then reposted with a play icon and
                // an empty title.
                stopForeground(false);

                if (!isDestroyed){
                    title = "";
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.notify(FOREGROUND_ID, makeNormalNotification(this));
                }
                handler.removeCallbacks(updateCall);
            }
            // A stop not made by the user keeps the foreground state and the poll, so the poll
            // restarts the stream once playerStopped clears playerStarted.
            if (multiPlayer != null)
                multiPlayer.stop();
        } else {
            playerStopped(0);
        }
    }

    /**
     * Runs every 250 ms. It restarts a dropped stream and refreshes the call listener; the loop
     * ends through a user stop in stop() or in onDestroy.
     */
    private Runnable updateCall = new Runnable() {
        @Override
        public void run() {
            if (!playerStarted && !stoppedByUser){
                Log.i(TAG, "Start reconnecting");
               start();
            }

            // Acts only while playing; each call replaces the previous listener, so at most one
            // listener stays registered.
            registerCallListener();
            handler.postDelayed(this, 250);
        }
    };

    public void registerCallListener(){
        if (playerStarted){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // The old listener is unregistered before it is replaced, so listeners do
                        // not pile up on each poll tick.
                        if (listener != null)
                            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                        listener = new PhoneStateListener(){
                            @Override
                            public void onCallStateChanged(int state , String incomingNumber){
                                switch(state){
                                    // Resumes only when a call caused the pause, checkCall is set
                                    // and playback is not already running.
                                    case TelephonyManager.CALL_STATE_IDLE:
                                        if(stoppedByCall && checkCall){
                                            stoppedByCall = false;
                                            if (!playerStarted){
                                                stoppedByUser = false;
                                                start();
                                            }
                                        }
                                        break;
                                    // Ringing and off-hook count as a user stop, so stop() drops
                                    // the foreground state and the poll, and stoppedByCall marks
                                    // the pause for resuming later.
                                    case TelephonyManager.CALL_STATE_OFFHOOK:
                                        stoppedByCall = true;
                                        stoppedByUser = true;
                                        PlayerService.this.stop();
                                        break;
                                    case TelephonyManager.CALL_STATE_RINGING:
                                        stoppedByCall = true;
                                        stoppedByUser = true;
                                        PlayerService.this.stop();
                                        break;
                                }
                            }
                        };
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Exception e){
                        // Any failure is swallowed; while playing, the next poll tick tries again.
                        e.getMessage();
                    }
                }
            });
        }

    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
    }


    @Override
    public void playerStarted() {
        // A successful connection resets the attempt counter and the start time, and the broadcast
        // tells listeners that playback began.
        connectAttemptsLeft = CONNECTION_TRY_COUNT;
        startTime = SystemClock.uptimeMillis();
        sendBroadcast(new Intent(PLAY_STARTED_ACTION));
        Log.d(TAG, "playerStarted() called with: ");
    }

    @Override
    public void playerStopped(int i) {
        Log.i(TAG, "playerStopped() called with: perf = [" + i + "]");
        // Clearing the flag lets the poll reconnect unless the user stopped playback.
        playerStarted = false;
        Intent intent =  new Intent(STOPPED_ACTION);
        intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
        sendBroadcast(intent);
    }

    @Override
    public void playerException(Throwable throwable) {
        // After broadcasting the exception, stop() with stoppedByUser false only stops
        // MultiPlayer, so the poll retries the stream.
        playerStarted = false;
        Intent intent =  new Intent(EXCEPTION_ACTION);

        intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
        sendBroadcast(intent);
        stop();
        Log.i(TAG, "playerException() called with: t = [" + throwable + "]");
    }

    @Override
    public void playerMetadata(String key, String value) {
        // Only StreamTitle is handled; it updates the notification, and METADATA_ACTION receivers
        // read the static title.
        if ("StreamTitle".equals(key)){
            title = value;
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(FOREGROUND_ID, makeNormalNotification(this));
            sendBroadcast(new Intent(METADATA_ACTION));
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
        Log.i(TAG, "playerAudioTrackCreated() called with: audioTrack = [" + audioTrack + "]");
    }


}
