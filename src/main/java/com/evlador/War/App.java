/*
 * Holds process-wide state for the app: static debug, verbose and ad-testing flags, the banner ad
 * height read at startup, a shared WarBluetoothService reference, and a first-launch flag read
 * from default preferences.
 */
package com.evlador.War;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.ads.AdSize;

public class App extends Application{
	public static boolean debug = false;
	public static boolean verbose = false;
	public static boolean adTesting = false;
	public boolean firstRun = false;
	public int adSize;
	public WarBluetoothService warBluetoothService;
	public void onCreate(){
		adSize = AdSize.BANNER.getHeight();
	}
	/**
	 * Reads first_launch, which is true when the key is absent, then stores false, so later calls
	 * on the same install set firstRun to false.
	 */
	public void checkFirstRun(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("first_launch", true)){
			if(App.debug) Log.i("WARAPP","Detected first launch.");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("first_launch", false);
			// commit() writes synchronously, so the flag is saved before firstRun is set.
			editor.commit();
			firstRun = true;
		}else{
			if(App.debug) Log.i("WARAPP", "Not first launch.");
			firstRun = false;
		}
	}
}
