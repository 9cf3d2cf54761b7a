package com.evlador.War;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Game settings: language, card back colour, jokers, the multiplayer half deck and the
 * single-player rules. Every value is written to the default shared preferences.
 */
public class Settings extends PreferenceActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
