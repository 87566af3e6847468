/*
 * Turns the downloaded JSON array into ChannelData objects. Each element supplies a title, logo
 * URL, description and a channels array of streams. Each stream becomes a string map with the keys
 * stream, type, name, bitrate and, for two server types, listener. A malformed channel or stream
 * is skipped instead of failing the whole parse.
 */
package ua.calteto.vcprmob;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsingChannel {
	
	private static final String TAG = "JSONParsingChannel";
	private static final String TAG_CHANNEL_NAME = "title";
	private static final String TAG_CHANNEL_DESCRIPTION = "description";
	private static final String TAG_STREAMS = "channels";
	private static final String TAG_LOGO_URL = "logo_url";
	private static final String TAG_STREAM_URL = "stream_url";
	private static final String TAG_BITRATE = "bitrate";
	private static final String TAG_TYPE = "s_type";
	private static final String TAG_FORMAT = "s_format";	
	
	
	/**
	 * A null array throws NullPointerException at the loop condition, and the exception propagates
	 * to the caller.
	 */
	public static ArrayList<ChannelData> ParseChannels(JSONArray channels) {
		ArrayList<ChannelData> parsedChannels = new ArrayList<ChannelData>();
		
		for(int i=0; i<channels.length(); i++){
			try{
				JSONObject jChannel = channels.getJSONObject(i);
				ChannelData channel = new ChannelData(
									jChannel.getString(TAG_CHANNEL_NAME), 
									jChannel.getString(TAG_LOGO_URL),
									jChannel.getString(TAG_CHANNEL_DESCRIPTION),
									ParseStreams(jChannel.getJSONArray(TAG_STREAMS)));
				
				// A channel whose streams all failed to parse is dropped, although its constructor
				// has already fetched the logo.
				if (channel.getStreams().size() !=0 ) { 
					parsedChannels.add(channel); 
				}
				Log.d(TAG, "Channel " + jChannel.getString(TAG_CHANNEL_NAME) + " has been parsed");
			} catch (JSONException e) {

			}
		}
		return parsedChannels;
	};
 
    private static ArrayList<HashMap<String, String>> ParseStreams(JSONArray streams) {

    	ArrayList<HashMap<String, String>> parsedStreams = new ArrayList<HashMap<String, String>>();
    	
    	// Each bad stream is skipped on its own, so a channel keeps its valid streams.
    	for(int i=0; i<streams.length(); i++){
			try {
				parsedStreams.add(ParseStream(streams.getJSONObject(i)));
			} catch (JSONException e) {

			} 
		} 
		return parsedStreams;
	};
	
	private static HashMap<String, String> ParseStream(JSONObject stream) throws JSONException{
		
	    HashMap<String, String> parsedStream = new HashMap<String, String>();

		try {
			parsedStream.put("stream", stream.getString(TAG_STREAM_URL));
			parsedStream.put("type", stream.getString(TAG_TYPE));
			// Example: s_format "MP3" and bitrate "128" give the name "MP3 128 kbps".
			parsedStream.put("name", stream.getString(TAG_FORMAT) + " " + stream.getString(TAG_BITRATE) + " kbps");
			parsedStream.put("bitrate", stream.getString(TAG_BITRATE));
			
			// The listener entry is a status page URL built from the stream URL: "/status.xsl" is
			// appended for icecast and "/7.html" for shoutcast1. Other types get no listener key.
			if(stream.getString(TAG_TYPE).equals("icecast"))
				parsedStream.put("listener", stream.getString(TAG_STREAM_URL) + "/status.xsl");
			else if (stream.getString(TAG_TYPE).equals("shoutcast1"))
				parsedStream.put("listener", stream.getString(TAG_STREAM_URL) + "/7.html");
				
			Log.d(TAG, "Stream " + parsedStream.get("name") + " has been parsed");
			
		} catch (JSONException e) {
			throw e;
		}  
		
		return parsedStream;
	}
	
}
