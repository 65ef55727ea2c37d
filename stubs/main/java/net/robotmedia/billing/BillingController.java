/*
 * Stand-in for the in-app billing library's controller: no billing service is reached. Billing is
 * reported unsupported and every purchase request is answered unpaid (RESULT_BILLING_UNAVAILABLE).
 */
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;

public class BillingController {

	private static final ArrayList<IBillingObserver> _observers = new ArrayList<IBillingObserver>();

	public static synchronized void registerObserver(IBillingObserver observer) {
		_observers.add(observer);
	}

	public static synchronized void checkBillingSupported(Context context) {
		for (IBillingObserver observer : _observers)
			observer.onBillingChecked(false);
	}

	/**
	 * context and confirm are ignored, and only itemId is passed on with the code.
	 */
	public static synchronized void requestPurchase(Context context, String itemId, boolean confirm) {
		for (IBillingObserver observer : _observers)
			observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
	}
}
