package ua.calteto.vcprmob;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener {
	
	private Button btnEmail;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_avtivity);
		
		Variable variable = (Variable) getApplicationContext();
		
		// Throws if the channel list is null or the index is out of range, so a valid channel must
		// be selected before this screen opens.
		ChannelData currChannel = variable.getChannels().get(PlayerService.currentChannelNum);
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		btnEmail = (Button)findViewById(R.id.email_second);
		btnEmail.setOnClickListener(this);
		
		TextView infoText = (TextView) findViewById(R.id.info);
		infoText.setText(currChannel.getDescription());
		
		TextView copyright = (TextView) findViewById(R.id.copyright_notice);
		copyright.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
	    // Both clickable views share this handler and are told apart by view id; any other id does
	    // nothing.
	    switch (v.getId()) {
	    case (R.id.email_second): {
	      	Intent info = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.brand_email)));
        	startActivity(info);
        	break;
	    }
		case (R.id.copyright_notice): {
			Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.radiotochka_website)));
			startActivity(website);
			break;
		}
        default:
        	break;
        }
	}
}
