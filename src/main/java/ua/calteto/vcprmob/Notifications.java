package ua.calteto.vcprmob;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity finishes as soon as it is created and shows nothing.
 */
public class Notifications extends Activity{
    /** Called when the activity is first created. */
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
            
             this.finish();
     }
	    
}
