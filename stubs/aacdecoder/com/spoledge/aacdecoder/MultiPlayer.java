/*
 * Stand-in for com.spoledge.aacdecoder.MultiPlayer of the AAC decoder library, a native decoder
 * with audio output that no registry serves. It does the network part for real: it opens the
 * stream asking for ICY metadata, reads it on its own thread and reports the metadata blocks, the
 * start, the end and any failure to the PlayerCallback. The audio itself is neither decoded nor
 * played: this stands in for the decoder and the sound device.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final Pattern METADATA_FIELD = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    private final PlayerCallback playerCallback;
    private volatile String metadataCharEnc;
    private volatile Playback playback;

    public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.playerCallback = playerCallback;
    }

    public void setMetadataCharEnc(String metadataCharEnc) {
        this.metadataCharEnc = metadataCharEnc;
    }

    /** Plays the stream on a new thread, after the one playing before has ended. */
    public synchronized void playAsync(String url) {
        stop();
        playback = new Playback(url, metadataCharEnc == null ? "UTF-8" : metadataCharEnc);
        playback.start();
    }

    /**
     * Ends the playing stream and returns once playerStopped has been reported; called from the
     * player's own thread, it returns at once and the thread ends after it.
     */
    public void stop() {
        Playback current = playback;
        if (current == null) {
            return;
        }
        current.stopped = true;
        if (current != Thread.currentThread()) {
            try {
                current.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Playback extends Thread {
        private final String url;
        private final String charEnc;
        volatile boolean stopped;

        Playback(String url, String charEnc) {
            super("MultiPlayer");
            this.url = url;
            this.charEnc = charEnc;
        }

        @Override
        public void run() {
            long started = System.currentTimeMillis();
            URLConnection connection = null;
            try {
                connection = new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                playerCallback.playerStarted();
                byte[] audio = new byte[4096];
                int untilMetadata = metaInt;
                while (!stopped) {
                    if (metaInt > 0 && untilMetadata == 0) {
                        if (!readMetadata(in)) {
                            break;
                        }
                        untilMetadata = metaInt;
                    }
                    int read = in.read(audio, 0, metaInt > 0 ? Math.min(audio.length, untilMetadata) : audio.length);
                    if (read < 0) {
                        break;
                    }
                    untilMetadata -= read;
                }
            } catch (Throwable t) {
                if (!stopped) {
                    playerCallback.playerException(t);
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                playerCallback.playerStopped((int) (System.currentTimeMillis() - started));
            }
        }

        /** Reads one metadata block (a length byte, then 16 bytes for each) and reports its fields. */
        private boolean readMetadata(DataInputStream in) throws Exception {
            int length = in.read();
            if (length < 0) {
                return false;
            }
            byte[] block = new byte[length * 16];
            in.readFully(block);
            Matcher field = METADATA_FIELD.matcher(new String(block, charEnc));
            while (field.find()) {
                playerCallback.playerMetadata(field.group(1), field.group(2));
            }
            return true;
        }
    }
}
