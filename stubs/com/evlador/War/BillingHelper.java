// Stand-in for the in-app billing helper: no store can be reached, so a purchase request or a
// restore completes at once with a transaction for that product that is not purchased.
package com.evlador.War;

import android.content.Context;
import android.os.Handler;

public class BillingHelper {
	public enum PurchaseState { PURCHASED, CANCELED }

	public static class Transaction {
		public PurchaseState purchaseState;
		public String productId;

		public Transaction(String productId, PurchaseState purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	public static Transaction latestPurchase;
	private static Handler completedHandler;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return true;
	}

	public static void requestPurchase(Context context, String itemId) {
		complete(itemId);
	}

	public static void restoreTransactionInformation(long nonce) {
		complete("premium");
	}

	private static void complete(String productId) {
		latestPurchase = new Transaction(productId, PurchaseState.CANCELED);
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}
}
