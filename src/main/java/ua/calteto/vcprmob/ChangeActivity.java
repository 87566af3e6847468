/*
 * Routes the app at launch without showing any UI. It asks the shared Variable application object
 * to parse its link. If channels are already loaded, it returns to the current screen; otherwise
 * it starts DownloadActivity. Then it finishes itself.
 */
package ua.calteto.vcprmob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChangeActivity extends Activity {
		
	Variable mVariable = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mVariable = (Variable) getApplicationContext();
		mVariable.parseLink();
		Intent nextAction;
		if(mVariable.gotChannels()){
			nextAction = new Intent(getBaseContext(), mVariable.getCurrentActivity());
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead
			// of stacking a new copy on the back stack.
			nextAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
	                   		  	Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		}
		else {
			nextAction = new Intent(getBaseContext(), DownloadActivity.class);
		}
		startActivity(nextAction);
        finish();
	};
	
}
