/*
 * Loads the channel list at startup. onCreate runs RequestTask on the URL held by Variable and
 * starts PlayerService. The task fetches the text with Jsoup, cuts out the JSON array, passes it
 * to JSONParsingChannel and stores the channels in Variable. When it finishes, it either shows an
 * error dialog that closes the activity, or it opens a player or menu screen.
 */
package ua.calteto.vcprmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DownloadActivity extends Activity {

	Variable mVariable = null;
	
    @Override
    public void onCreate(Bundle icicle) {
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        
        setContentView(R.layout.activity_main);

        mVariable = (Variable) getApplicationContext();
         
        // An AsyncTask instance can execute only once, so a new one is created each time the
        // activity is created.
        RequestTask task = new RequestTask();
        task.execute(mVariable.url);
        
        // The player service is started whether or not the download later succeeds.
        Intent service = new Intent(this, PlayerService.class);
        startService(service);
                
    }

    private void disableSSLCertCheck() throws NoSuchAlgorithmException, KeyManagementException {
        Log.w("MAIN", "Disabling SSL Certificate checks");

        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        } };

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session){
                return true;
            }

        };
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Runs the channel download off the UI thread. The error flag is written in doInBackground and
     * read in onPostExecute, which AsyncTask runs after the background work completes.
     */
    class RequestTask extends AsyncTask<String, String, String>{
		
		ProgressDialog mProgressDialog;
		JSONParsingChannel Parse;
		/**
		 * Set on any failure: a thrown exception, including the one caused by a null array, or an
		 * empty channel list.
		 */
		boolean error = false;
		
		@Override
        protected void onPreExecute() {
           
			// Because setCancelable(false) is set, the dialog stays up until onPostExecute cancels
			// it.
			mProgressDialog = new ProgressDialog(DownloadActivity.this); 
			mProgressDialog.setMessage(getString(R.string.channels_loading)); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			mProgressDialog.setMax(100);
				 
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(); // отображаем progressbar
			
			super.onPreExecute();
        }
		
		@Override
        protected String doInBackground(String... params) {

            try {

                Log.d("Main", String.format("Loading data from: %s", params[0]));
               
                mProgressDialog.setProgress(5);
                
                HttpPost request = new HttpPost(params[0]);  
                request.setHeader("Content-type", "application/json");  
                
                mProgressDialog.setProgress(20);
                
                // ignoreContentType lets Jsoup accept a JSON body, and doc.text() below yields its
                // visible text, which contains the array. The timeout is 60000 ms, one minute.
                Document doc = Jsoup.connect(params[0])
                		 			.ignoreContentType(true)
       					 			.timeout(60000)
       					 			.userAgent("Chrome")
                		 			.get();
                
                mProgressDialog.setProgress(40);

                // If the text has no '[', indexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException. That is not a JSONException, so the outer catch
                // handles it.
                String json = doc.text();    
                JSONArray jArr = null;    
                mProgressDialog.setProgress(60);
                
                try {
					// The text is cut from the first '[' to the last ']', so any wrapper around
					// the array is dropped. If parsing fails, jArr stays null, ParseChannels
					// throws, and the outer catch sets error.
					jArr = new JSONArray(json.substring(json.indexOf("["),json.lastIndexOf("]")+ 1));
				} catch (JSONException e) {
					e.printStackTrace();
				}   
                mProgressDialog.setProgress(80);

				ArrayList<ChannelData> parsedChannels = JSONParsingChannel.ParseChannels(jArr);
				
                // The parser already drops channels without streams, so an empty list means
                // nothing playable arrived. It counts as an error, and Variable keeps its previous
                // channels.
                if(parsedChannels.size() != 0){
                	mVariable.setChannels(parsedChannels);
                } else {
                	error=true;
                }
                        
            } catch (Exception e) {
                Log.e("Main", "Error String Pars: " + e);
                error=true;
            } 
             
            // The result is unused; the outcome travels through the error field instead.
            return null;
        }
 
        @Override
        protected void onPostExecute(String result) {
        	                
			mProgressDialog.setProgress(100);
            mProgressDialog.cancel();
                
            // The OK button finishes the activity, so the user leaves without reaching any channel
            // screen.
            if(error){
            	new AlertDialog.Builder(DownloadActivity.this)
		            	.setTitle(R.string.error_channels_loading)
		            	.setMessage(R.string.check_internet_connection)
		            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog, int id) {
		            			finish(); 
		            		}
		            	})
		            	.show();
            }
            else{
            	
                Intent nextAction;
            	// Reads the autostart setting from the default shared preferences; it is false
            	// when unset.
            	boolean autostart_is_on = PreferenceManager
                        				  .getDefaultSharedPreferences(getApplicationContext())
                        				  .getBoolean("autostart", false);
                        				
            	// Example: with autostart off and 3 channels, TileMenuActivity opens. With exactly
            	// 1 channel, PlayerActivity opens regardless of the setting.
            	if (autostart_is_on || 
            		mVariable.getChannels().size() ==1) {
            		nextAction = new Intent(getBaseContext(), PlayerActivity.class);
	            } else {
	            	nextAction = new Intent(getBaseContext(), TileMenuActivity.class);
	            }
				startActivity(nextAction);
                // finish removes the loader from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }
                    
            super.onPostExecute(result);
        }
    }
}
