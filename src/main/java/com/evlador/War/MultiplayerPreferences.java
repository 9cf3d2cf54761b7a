/*
 * Shows the multiplayer settings in a full-width, untitled window and reports the host's choice to
 * MultiplayerConnector. Submit returns RESULT_OK, which starts the game, and Back returns
 * RESULT_CANCELED.
 */
package com.evlador.War;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class MultiplayerPreferences extends PreferenceActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The window feature is requested before super.onCreate and before any content view is
		// set, since it cannot be changed afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.multiplayer_preferences);
		setContentView(R.layout.multi_pref_layout);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		Button submit = (Button) findViewById(R.id.multi_pref_submit);
		submit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		// A cancelled result makes the connector restart its Bluetooth service instead of starting
		// a game.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
