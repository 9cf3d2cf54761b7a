/*
 * Shows the premium upgrade screen and records a completed purchase. It hides the purchase
 * controls when the premium flag is already stored. It also starts the billing service and
 * registers mTransactionHandler with BillingHelper, so transaction results come back here. The
 * purchase button requests the "premium" product when billing is supported, and the restore button
 * asks for earlier transactions with a new nonce. Ads load only for users without premium.
 */
package com.evlador.War;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Premium extends Activity{
	private Context mContext;
	private final String TAG = "WarPremium";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_layout);

		mContext = this;
		App app = (App) this.getApplicationContext();	
		// Opening this screen clears the application's firstRun flag.
		app.firstRun = false;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		boolean premium = sp.getBoolean("premium", false);

		Button premiumPurchaseButton = (Button) findViewById(R.id.premium_button_purchase);
		Button premiumPurchasedButton = (Button) findViewById(R.id.premium_button_purchased);
		TextView premiumAlreadyPurchased = (TextView) findViewById(R.id.premium_already_purchased);
		TextView purchaseRegistered = (TextView) findViewById(R.id.purchase_registered);

		// Premium users see only the "registered" note, and other users see the purchase buttons
		// and text without it.
		if(premium){
			premiumPurchaseButton.setVisibility(View.GONE);
			premiumPurchasedButton.setVisibility(View.GONE);
			premiumAlreadyPurchased.setVisibility(View.GONE);
		} else {
			purchaseRegistered.setVisibility(View.GONE);
		}

		// Set up billing
		Intent billingServiceIntent = new Intent(this, BillingService.class);
		this.startService(billingServiceIntent);
		// The handler is registered after the billing service is started, so completed
		// transactions reach this screen.
		BillingHelper.setCompletedHandler(mTransactionHandler);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		premium = settings.getBoolean("premium", false);
		
		if(!premium){
			AdView ad = (AdView)findViewById(R.id.premium_ad);
			AdRequest req = new AdRequest();
			if (App.adTesting) {
				req.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
				req.addTestDevice("");
			}
			ad.loadAd(req);
		}

		premiumPurchaseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (BillingHelper.isBillingSupported()){
					BillingHelper.requestPurchase(mContext, "premium");
				} else {
					// When billing is unsupported, the tap only writes a log line.
					Log.i(TAG, "Billing not available");
				}
			}
		});

		premiumPurchasedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new nonce is generated for each restore request.
				BillingHelper.restoreTransactionInformation(Security.generateNonce());
			}
		});
	}
	
	/**
	 * Runs when BillingHelper reports a finished transaction and reads
	 * BillingHelper.latestPurchase. Only a purchased result stores premium=true, and screens such
	 * as MultiplayerConnector read that flag when they next open.
	 */
	public Handler mTransactionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Log.i(TAG, "Transaction Complete");
			Log.i(TAG, "Transaction Status: " + BillingHelper.latestPurchase.purchaseState);
			Log.i(TAG, "Item attempted purchase is: " + BillingHelper.latestPurchase.productId);
			if(BillingHelper.latestPurchase.isPurchased()){
				SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				prefEdit.putBoolean("premium", true);
				prefEdit.commit();
				Toast toast = Toast.makeText(mContext, "Purchase Accepted, Thank You!", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};
}
