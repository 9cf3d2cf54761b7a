/*
 * Lets two players link over Bluetooth and agree on game settings, then starts the multiplayer
 * engine. The screen lists bonded devices and, on request, devices found by a scan. Tapping a row
 * makes this side the client and asks the shared service on the application object to connect.
 * Connection states and incoming bytes come back through mHandler, which shows or dismisses the
 * connecting dialog and runs a small byte protocol. The client sends its premium flag. The host
 * then either opens MultiplayerPreferences or turns the extra features off. A start byte sends
 * both sides into WarEngineMulti with their role.
 */
package com.evlador.War;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Set;

public class MultiplayerConnector extends Activity {
	private App app;
	private ProgressDialog connectingDialog;
	private final String TAG = "WarMultiplayerConnector";
	private boolean premium;
	/**
	 * Set to true only when this side taps a device to connect to. It is passed to the engine as
	 * ROLE, so false means this side is the host that was connected to.
	 */
	private boolean client = false;
	private ArrayAdapter<String> mPairedDevicesAdapter;
	private ArrayAdapter<String> mScannedDevicesAdapter;
	private ListView mPairedList;
	private ListView mScannedList;
	private ProgressBar scanProgress;
	BluetoothAdapter mAdapter;
	/**
	 * Last connection state seen by mHandler. It tells a lost or abandoned connection apart from
	 * the service simply returning to STATE_LISTEN or STATE_NONE from idle.
	 */
	private int lastState = WarBluetoothService.STATE_NONE;
	/**
	 * Message codes sent as the first byte to the peer. BT_START launches the engine, and
	 * BT_CHOOSING tells the client the host is picking settings. BT_PREMIUM carries ENABLED or
	 * DISABLED as its second byte.
	 */
	private final int BT_START = 86;
	private final int BT_CHOOSING = 87;
	private final int BT_PREMIUM = 88;
	private final int ENABLED = 1;
	private final int DISABLED = 2;
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
			// Discovery is stopped before connecting so a running scan does not slow the
			// connection attempt.
			mAdapter.cancelDiscovery();

			String info = ((TextView)v).getText().toString();
			// Skips the placeholder row, which holds no address.
			if (!info.equals("No devices found!")){
				// The device address is the last 17 characters of the row text
				String address = info.substring(info.length() - 17);
				// Marking this side as client before connecting lets mHandler send the premium
				// flag once the link reports STATE_CONNECTED.
				client = true;
				BluetoothDevice device = mAdapter.getRemoteDevice(address);
				app.warBluetoothService.connect(device);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) this.getApplicationContext(); // uses custom class app extending Application
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetooth_layout);
		findViewById(R.id.bluetooth_main).setBackgroundColor(Color.argb(0x88, 0, 0, 0));
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		premium = sp.getBoolean("premium", false);

		
		// Ads load only for users without the stored premium flag.
		if(!premium){
			AdView ad = (AdView)findViewById(R.id.bluetooth_ad);
			AdRequest req = new AdRequest();
			if (App.adTesting) {
				req.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
				req.addTestDevice("");
			}
			ad.loadAd(req);
		}

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		scanProgress = (ProgressBar) findViewById(R.id.scanning);
		mPairedList = (ListView) findViewById(R.id.paired_devices);
		mScannedList = (ListView) findViewById(R.id.scanned_devices);
		Button scanButton = (Button) findViewById(R.id.scan);
		Button discoverButton = (Button) findViewById(R.id.discoverable);
		
		mPairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_list_row);
		mScannedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_list_row);
		
		mPairedList.setAdapter(mPairedDevicesAdapter);
		mPairedList.setOnItemClickListener(mDeviceClickListener);
		
		mScannedList.setAdapter(mScannedDevicesAdapter);
		mScannedList.setOnItemClickListener(mDeviceClickListener);

		// Both the found and finished broadcasts go to mReceiver, which onDestroy unregisters.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		
		// An existing service on the application object is reused. A new one is created and
		// started only when none exists, and setHandler then routes its messages to this screen.
		if (app.warBluetoothService == null){
			if (App.debug) Log.i(TAG, "No warBluetoothService detected. Creating a new one and starting it.");
			app.warBluetoothService = new WarBluetoothService(this);
			app.warBluetoothService.start();
		}
		app.warBluetoothService.setHandler(mHandler); // Makes mHandler the handler used in WarBluetoothService

		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

		if (pairedDevices.size() > 0) {
			findViewById(R.id.paired_devices_tv).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Rows are built as name, newline, address, which is the layout the click listener
				// relies on when it takes the last 17 characters.
				mPairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesAdapter.add(getString(R.string.multi_conn_no_devices));
		}
		
		scanButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				mScannedDevicesAdapter.clear();
				startDiscovery();
				scanProgress.setVisibility(View.VISIBLE);
			}
		});
		
		discoverButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// Asks the system to keep this device discoverable for 180 seconds, so a peer can
				// find it in a scan.
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
				startActivity(discoverableIntent);
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (App.debug) Log.i(TAG, "Ending MultiplayerConnector...");
		// Stops and clears the shared service, so the next launch of this screen creates and
		// starts a fresh one.
		if (app.warBluetoothService != null){
			if (App.debug) Log.i(TAG, "Found warBluetoothService running. Deleting it.");
			app.warBluetoothService.stop();
			app.warBluetoothService = null;
		} else {
			if (App.debug) Log.i(TAG, "Did not find running warBluetoothService.");
		}
		unregisterReceiver(mReceiver);
	}
	
	private void startDiscovery(){
		setProgressBarIndeterminateVisibility(true);
		findViewById(R.id.scan_results_tv).setVisibility(View.VISIBLE);
		
		// Restarting a scan cancels any discovery already running first.
		if (mAdapter.isDiscovering()){
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			
			if (action.equals(BluetoothDevice.ACTION_FOUND)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so only unbonded ones are
				// added here.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED){
					mScannedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
				setProgressBarIndeterminateVisibility(false);
				// If the scan finished with no rows, a single "nothing found" row is shown instead
				// of an empty list.
				if (mScannedDevicesAdapter.getCount() == 0){
					mScannedDevicesAdapter.add(getString(R.string.multi_conn_nothing_found));
				}
				scanProgress.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0){ // Catches the returned activity results from the MultiplayerWar Engine
			finish();
		}
		if (requestCode == 1){ // Catches the returned activity results from MultiplayerPreferences
			// Only the host reaches this path, because only the host opens MultiplayerPreferences.
			// It sends the start byte so the client launches its engine too.
			if (resultCode == Activity.RESULT_OK){
				// If we receive this activity call, that means the host has selected multiplayer preferences
				if (App.debug) Log.i(TAG, "Preferences Set: Sending START request via bluetooth.");
				app.warBluetoothService.write(new byte[] {BT_START});
				Intent engine = new Intent(getApplicationContext(), WarEngineMulti.class);
				engine.putExtra("ROLE", client);  // Sends whether we are the client or host
				startActivityForResult(engine, 0);
			} else if (resultCode == Activity.RESULT_CANCELED){
				// Backing out of the settings restarts the service instead of starting a game.
				app.warBluetoothService.start();
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (msg.what == WarBluetoothService.MESSAGE_STATE_CHANGE){
				if (msg.arg1 == WarBluetoothService.STATE_CONNECTED){
					if (App.debug) Log.i(TAG, "Received STATE CONNECTED! Client: " + client);
					lastState = WarBluetoothService.STATE_CONNECTED;
					// Only the host dismisses the dialog on connect. The client keeps it up, and
					// the host's BT_CHOOSING or BT_START message later changes or closes it.
					if (connectingDialog != null && !client){
						connectingDialog.dismiss();
						connectingDialog = null;
					}
					// The client announces its premium status right after connecting. For example,
					// a premium client sends {88, 1} and a free one sends {88, 2}.
					if (client){
						
						if (premium){
							if (app.warBluetoothService != null){
								if (App.debug) Log.i(TAG, "WRITING: Premium Enabled");
								app.warBluetoothService.write(new byte[] {BT_PREMIUM, ENABLED});
							} else if (App.debug){
								Log.w(TAG, "warBluetoothService is null. Location: Premium");
							}
						} else {
							if (app.warBluetoothService != null){
								if (App.debug) Log.i(TAG, "WRITING: Premium Disabled");
								app.warBluetoothService.write(new byte[] {BT_PREMIUM, DISABLED});
							} else if (App.debug){
								Log.w(TAG, "warBluetoothService is null. Location: Not Premium");
							}
						}
					}
				}
				if (msg.arg1 == WarBluetoothService.STATE_CONNECTING){
					lastState = WarBluetoothService.STATE_CONNECTING;
					// The dialog starts out not cancelable. Cancelling it later restarts the
					// service so this device can wait for a connection again.
					connectingDialog = ProgressDialog.show(MultiplayerConnector.this,
							getString(R.string.multi_conn_title),
							getString(R.string.multi_conn_connecting), true,
							false, new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog){
									if (app.warBluetoothService != null) app.warBluetoothService.start();
								}
							}
					);
					// Lets the user cancel the dialog after 8 seconds
					Thread cancelTimer = new Thread(){
						public void run(){
							try{
								Thread.sleep(8000);
							} catch (InterruptedException e){}
							// Read once: the UI thread may null the field meanwhile
							ProgressDialog dialog = connectingDialog;
							if (dialog != null){
								dialog.setCancelable(true);
							}
						}
					};
					cancelTimer.start();
				}
				// Dropping back to STATE_LISTEN while connecting means the attempt ended, so the
				// connecting dialog is closed.
				if (msg.arg1 == WarBluetoothService.STATE_LISTEN && lastState == WarBluetoothService.STATE_CONNECTING){ // Listening after connecting
					lastState = WarBluetoothService.STATE_LISTEN;
					if (connectingDialog != null){
						connectingDialog.dismiss();
					}
				} else if (msg.arg1 == WarBluetoothService.STATE_LISTEN){
					lastState = WarBluetoothService.STATE_LISTEN;
				} else if (msg.arg1 == WarBluetoothService.STATE_NONE && ((lastState == WarBluetoothService.STATE_CONNECTED) || (lastState == WarBluetoothService.STATE_CONNECTING))){ // Connection lost
					lastState = WarBluetoothService.STATE_NONE;
					if (connectingDialog != null) connectingDialog.dismiss();
					if (app.warBluetoothService != null) app.warBluetoothService.start();
				}
			} else if (msg.what == WarBluetoothService.MESSAGE_READ){
				byte[] buffer = (byte[])msg.obj;
				// Only the first byte selects the message, and only BT_PREMIUM reads a second
				// byte.
				if (buffer[0] == BT_START){ //START!!!!!
					if (connectingDialog != null){
						connectingDialog.dismiss();
						connectingDialog = null;
					}
					Intent engine = new Intent(getApplicationContext(), WarEngineMulti.class);
					engine.putExtra("ROLE", client);  // Sends whether we are the client or host
					startActivityForResult(engine, 0);
				} else if (buffer[0] == BT_CHOOSING){ //Choosing
					connectingDialog.setMessage(getString(R.string.multi_conn_connected));
				} else if (buffer[0] == BT_PREMIUM){ //Attempt to start selection
					// The host opens the settings screen only when both sides are premium. For
					// example, a host receiving {88, 2} takes the else branch and starts with
					// features off.
					if (premium && buffer[1] == ENABLED){
						// BT_CHOOSING lets the waiting client show a status message while the host
						// picks settings.
						if (app.warBluetoothService != null)app.warBluetoothService.write(new byte[] {BT_CHOOSING});
						Intent multiPrefs = new Intent(getApplicationContext(), MultiplayerPreferences.class);
						startActivityForResult(multiPrefs, 1); 
						
					} else { // start without selection
						if (App.debug) Log.i(TAG, "Preferences not available: Sending START request via bluetooth and disabling features.");
						// Premium-only features are switched off in the shared preferences before
						// the engine starts, so both sides play without them.
						SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(app).edit();
						prefEdit.putBoolean("auto_war_multi", false);
						prefEdit.putBoolean("three_faces_multi", false);
						prefEdit.putBoolean("instant_war_multi", false);
						prefEdit.commit();
						if (app.warBluetoothService != null) app.warBluetoothService.write(new byte[] {BT_START});
						Intent engine = new Intent(getApplicationContext(), WarEngineMulti.class);
						engine.putExtra("ROLE", client);  // Sends whether we are the client or host
						startActivityForResult(engine, 0);
					}
				}
			} else if (msg.what == WarBluetoothService.MESSAGE_WRITE){
			} else if (msg.what == WarBluetoothService.MESSAGE_FAILED){
				// A failed connection closes any dialog and tells the user with a long toast.
				if (connectingDialog != null){
					connectingDialog.dismiss();
					connectingDialog = null;
				}
				Toast.makeText(MultiplayerConnector.this, getString(R.string.multi_conn_failed), Toast.LENGTH_LONG).show();
			}
		}
	};
}
