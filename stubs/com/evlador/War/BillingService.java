// Stand-in for the in-app billing service: no store can be reached from here, so the service
// does nothing and BillingHelper answers every request itself.
package com.evlador.War;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
