/*
 * Holds app-wide state in the Application object: the channel list with a flag that tells whether
 * it was set, the class of the screen now shown, and a URL read from the "link" asset. Other
 * classes reach it by casting getApplicationContext().
 */
package ua.calteto.vcprmob;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Variable extends Application {
	
	public String url;

    private boolean mGotChannels = false;

    private static final String TAG = "Variable";

    private Class mCurrentActivity = null;

    private ArrayList<ChannelData> mChannels = new ArrayList<ChannelData>();


    public Variable() {
        super();

    }

    //Метод берёт ссылку из файла
    public void parseLink() {
        Log.d(TAG, "parseLink");
        AssetManager assetManager = getAssets();
        BufferedReader input;
        try {
            input = new BufferedReader(
                    new InputStreamReader(assetManager.open("link")));
            String line;
            // Only the first line of the asset is used.
            line = input.readLine();
            input.close();
            if (line != null) {
                url = line;
            } else {
                // This unchecked exception is not caught by the IOException handler below, so it
                // propagates to the caller.
                throw new RuntimeException("Empty link file");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // A missing or unreadable asset ends the process.
            System.exit(-1);
        }
    }

    public ArrayList<ChannelData> getChannels() {
        // Returns the stored list itself, which starts out empty rather than null.
        return mChannels;
    }

    public void setChannels(ArrayList<ChannelData> channels) {
        // Keeps the given list reference and sets the flag, even when the list is empty.
        mChannels = channels;
        mGotChannels = true;
    }

    public Class getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Class currentActivity) {
        mCurrentActivity = currentActivity;
    }

    public boolean gotChannels() {
        return mGotChannels;
    }

}
