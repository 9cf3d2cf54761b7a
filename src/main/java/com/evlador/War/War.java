/*
 * Runs the title screen: it restores in-app purchase state on first launch, applies the language
 * chosen in preferences, loads an ad unless "premium" is set, and wires each button to a dialog or
 * another activity. Single-player starts the game engine for a result under SINGLE_PLAYER, and a
 * RESULT_OK back from it may raise a one-time rating prompt. Multiplayer first asks to enable
 * Bluetooth when the adapter is off, and onActivityResult continues to the connector once it is
 * on. setLanguage rewrites the resource configuration and keeps the locale field in step, and
 * onResume relabels the buttons to follow any language change.
 */
package com.evlador.War;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Locale;

public class War extends Activity {
	
	private final String TAG = "War"; 
	
	/**
	 * Request codes that onActivityResult matches; every other launch uses 0 and only reaches its
	 * logging branch.
	 */
	private final int REQUEST_ENABLE_BLUETOOTH = 23;
	private final int SINGLE_PLAYER = 24;
	// Debug menu item ids:
	private final int PREMIUM = 1;
	private final int NOT_PREMIUM = 2;
	
	private App app;
	
	Button singlePlayer;
	Button multiplayer;
	Button exit;
	Button statistics;
	Button settings;
	Button premium;
	TextView warTv;
	
	/**
	 * Locale applied by the last setLanguage call; it is the default when no "language" preference
	 * exists, and the rating prompt checks it.
	 */
	Locale locale;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkFirstRun must run before app.firstRun is read below.
        app = (App)getApplicationContext();
        app.checkFirstRun();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(app.firstRun) {
        	if(App.debug) {
        		Log.i(TAG, "First Run, Restoring transaction information...");
        	}
        	// The service is started and the completion handler registered before the restore
        	// request is sent, so the handler is already in place.
        	startService(new Intent(this, BillingService.class));
            BillingHelper.setCompletedHandler(mTransactionHandler);
            // The restore call runs on a separate thread two seconds after the service start; an
            // interrupt only logs a warning, and the restore is still sent.
            Thread delayCheck = new Thread() {
            	public void run() {
            		try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.w(TAG, "Billing checker thread interrupted.", e);
					}
            		BillingHelper.restoreTransactionInformation(Security.generateNonce());
            	}
            };
            delayCheck.start();
        }
        locale = getResources().getConfiguration().locale;
        // Applied before setContentView so the layout's strings are inflated in the chosen
        // language.
        setLanguage();
        this.setContentView(R.layout.title_layout);
        // Premium users skip the ad request entirely.
        if(!sharedPrefs.getBoolean("premium", false)) {
	        AdView adView = (AdView)this.findViewById(R.id.title_ad);
	        AdRequest request = new AdRequest();
	        if(App.adTesting) {
		        request.addTestDevice(AdRequest.TEST_EMULATOR);           // Android emulator
	        	request.addTestDevice("D39110A379F4DC755DCBF1BCEB1C0B50");  // Test device
	        }
	        adView.loadAd(request);
        }
        
		singlePlayer = (Button)this.findViewById(R.id.single_player);
		singlePlayer.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						setLanguage();
						AlertDialog.Builder alertBox = new AlertDialog.Builder(War.this);
						alertBox.setTitle(getString(R.string.sp_options_title));
						alertBox.setMessage(getString(R.string.sp_options_body_noresume));
						alertBox.setPositiveButton(getString(R.string.sp_options_normal),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
										SharedPreferences.Editor prefEditor = sharedPrefs.edit();
										// Normal and quick games differ only in the "half_cards"
										// value written here; commit is synchronous, so the engine
										// started next sees it.
										prefEditor.putBoolean("half_cards", false);
										prefEditor.commit();
										startActivityForResult(new Intent(app, WarEngine.class), SINGLE_PLAYER);
									}
								});
						alertBox.setNeutralButton(getString(R.string.sp_options_quick),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
										SharedPreferences.Editor prefEditor = sharedPrefs.edit();
										prefEditor.putBoolean("half_cards", true);
										prefEditor.commit();
										startActivityForResult(new Intent(app, WarEngine.class), SINGLE_PLAYER);
									}
								}
						);
						// When a save exists, a third button resumes it through the "load_save"
						// extra, with no "half_cards" write, and the message is replaced by
						// sp_options_body.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
						if(prefs.getBoolean("save", false)) {
							alertBox.setMessage(getString(R.string.sp_options_body));
							alertBox.setNegativeButton(getString(R.string.sp_options_resume),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(app, WarEngine.class);
											intent.putExtra("load_save", true);
											startActivityForResult(intent, SINGLE_PLAYER);
										}
									}
							);
						}
						alertBox.show();
					}});
		exit = (Button)this.findViewById(R.id.exit);
		exit.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						finish();
					}});
		multiplayer = (Button)this.findViewById(R.id.multi_player);
		multiplayer.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						// Three cases: no adapter shows a toast, a disabled adapter asks the user
						// to enable it and continues in onActivityResult, and an enabled one opens
						// the connector directly.
						if (mBluetoothAdapter == null) {
							Toast.makeText(War.this, "Bluetooth is not available on this device.", Toast.LENGTH_LONG).show();
						} else if (!mBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
						} else {
							startActivityForResult(new Intent(app, MultiplayerConnector.class), 0);
						}
					}});
		statistics = (Button)this.findViewById(R.id.statistics);
		statistics.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(app, Statistics.class), 0);
					}});
		settings = (Button)this.findViewById(R.id.settings);
		settings.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(app, Settings.class), 0);
					}});
		premium = (Button)this.findViewById(R.id.premium);
		premium.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(app, Premium.class), 0);
					}});
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful enable goes on to multiplayer; a declined request falls through to the
		// logging branch.
		if(requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
			if(App.debug) {
				Log.i(TAG, "Bluetooth Enabled...");
			}
			startActivityForResult(new Intent(app, MultiplayerConnector.class), 0);
		} else if(requestCode == SINGLE_PLAYER && resultCode == Activity.RESULT_OK) {
			if(App.debug) {
				Log.i(TAG, "Win detected. Checking if rate box should come up.");
			}
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Give a popup the 1st win encouraging them to rate the app if they liked it
			if(sharedPrefs.getBoolean("rate", true) &&
					(locale.toString().equals("en") || locale.toString().equals("en_US") || locale.toString().equals("en_GB"))) {
				// The flag is cleared before the dialog shows, so the prompt appears at most once
				// whichever button is pressed, and only for the English locales listed.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("rate", false);
				editor.commit();
				AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
				alertBox.setTitle(R.string.rate_title);
				alertBox.setMessage(R.string.rate_body);
				alertBox.setPositiveButton(R.string.rate_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent market = new Intent(android.content.Intent.ACTION_VIEW, 
								        Uri.parse("market://details?id=com.evlador.War"));
								startActivity(market);
							}});
				alertBox.setNegativeButton(R.string.rate_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}});
				alertBox.show();
			}
		} else {
			if(App.debug) {
				Log.i(TAG, "Received Result. Request Code: " + requestCode + " Result: " + resultCode + " (OK is -1)");
			}
		}
	}
	
	protected void onPause() {
    	super.onPause();
	    setLanguage();
	}
	
	protected void onResume() {
		super.onResume();
		// Language is reapplied first so the setText calls below resolve strings in the current
		// choice.
		setLanguage();
		// Refresh button labels in case the language changed
				singlePlayer.setText(R.string.single_player);
				multiplayer.setText(R.string.multi_player);
				statistics.setText(R.string.statistics);
				settings.setText(R.string.settings);
				premium.setText(R.string.premium);
				exit.setText(R.string.exit);
	}
	
	// LISTENERS FOR IN-APP BILLING
	public Handler mTransactionHandler = new Handler() {
        // Created on the main thread, so messages are handled there; only a purchased state writes
        // "premium", and nothing here clears it.
        public void handleMessage(Message msg) {
        		Log.i(TAG, "Transaction Complete");
            Log.i(TAG, "Transaction Status: " + BillingHelper.latestPurchase.purchaseState);
            Log.i(TAG, "Item attempted purchase is: " + BillingHelper.latestPurchase.productId);
            if(BillingHelper.latestPurchase.isPurchased()) {
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(War.this);
            	SharedPreferences.Editor prefEdit = prefs.edit();
            	prefEdit.putBoolean("premium", true);
            	prefEdit.commit();
            	Toast toast = Toast.makeText(War.this, "App Status: Premium", Toast.LENGTH_LONG);
            	toast.show();
            }
        }
    };
    
	// DEBUG OPTIONS MENU
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added only in debug builds; otherwise the menu stays empty but the method
		// still returns true.
		if(App.debug) {
			menu.add(Menu.NONE, PREMIUM, Menu.NONE, "Set Premium");
			menu.add(Menu.NONE, NOT_PREMIUM, 1, "Set Not Premium");
		}
		return true;
	}

	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor prefEdit = sharedPrefs.edit();
		// Any other item id leaves the editor empty, so the commit below changes nothing.
		switch(item.getItemId()) {
		case PREMIUM:
			prefEdit.putBoolean("premium", true);
			break;
		case NOT_PREMIUM:
			prefEdit.putBoolean("premium", false);
			break;
		}
		prefEdit.commit();
		return super.onMenuItemSelected(featureID, item);
	}
	
	private void setLanguage() {
		// Falls back to the current locale string, such as "en_US", which matches none of the
		// names below and so leaves the configuration's locale unchanged.
		String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", locale.toString());
		if(App.debug) {
			Log.i(TAG, "Setting language to: " + language);
		}
		Resources res = getResources();
		Configuration newConfig = new Configuration(res.getConfiguration());
			if(language.equals("english")) {
				newConfig.locale = Locale.ENGLISH;
			}
			if(language.equals("arabic")) {
				newConfig.locale = new Locale("ar");
			}
			if(language.equals("german")) {
				newConfig.locale = Locale.GERMAN;
			}
			if(language.equals("spanish")) {
				newConfig.locale = new Locale("es");
			}
			if(language.equals("portuguese")) {
				newConfig.locale = new Locale("pt");
			}
			if(language.equals("italian")) {
				newConfig.locale = new Locale("it");
			}
			// Applies the chosen locale to this context's resources, then rereads the locale field
			// so later defaults and the rating check use it.
			res.updateConfiguration(newConfig, null);
			locale = getResources().getConfiguration().locale;
	}
}
