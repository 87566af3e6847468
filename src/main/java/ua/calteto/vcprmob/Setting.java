/*
 * Shows the preference screen from R.xml.setting in portrait without a title bar, and first reads
 * the stream list of the channel selected in PlayerService.currentChannelNum.
 */
package ua.calteto.vcprmob;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

public class Setting extends PreferenceActivity {

	private SharedPreferences prefs;
	private String Stream;
	private Variable ChannelManager = null;
	private ArrayList<HashMap<String, String>> Streams = new ArrayList<HashMap<String, String>>();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Получаем массив потоков
		ChannelManager = (Variable) getApplicationContext();
        // ArrayList.get throws if currentChannelNum lies outside the channel list, for example
        // while the list is still empty.
        Streams = ChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();

        //С активити в портретный режим и закрываем заголовок
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
