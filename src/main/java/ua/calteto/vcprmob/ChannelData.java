/*
 * Holds one radio channel's name, description, stream maps and logo bitmap. The constructor
 * downloads and decodes the logo over the network, and the parser builds these objects inside the
 * background download task.
 */
package ua.calteto.vcprmob;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelData {

	private static final String TAG = "ChannelData";
	private String mName;
	private String mDescription;
	private ArrayList<HashMap<String,String>> mStreams = new ArrayList<HashMap<String,String>>();
	private Bitmap mLogo;
					
	
	public String getName() {
		return mName;
	}

	public ChannelData(String name, String logo_url, 
			String description, ArrayList<HashMap<String,String>> streams){
				
		mName = name;
		mStreams = streams;
		mDescription = description;
		
		// A failure here, such as a bad URL or no network, is only logged and leaves mLogo null.
		// decodeStream also returns null for data it cannot decode, so getLogo callers must handle
		// null.
		try {
			InputStream in = new URL(logo_url).openStream();
			mLogo = BitmapFactory.decodeStream(in);
			in.close();
			Log.d(TAG, "Channel logo (" + logo_url + ") has been downloaded");
		} catch (Exception e) {
			Log.e("Error getting Logo", e.getMessage());
			e.printStackTrace();
		} 		
	}

	public ArrayList<HashMap<String,String>> getStreams() {
		return mStreams;
	}

	public Bitmap getLogo() {
		return mLogo;
	}
	
	public String getDescription(){
		return mDescription;
	}

}
