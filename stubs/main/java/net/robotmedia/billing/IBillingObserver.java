/*
 * Stand-in for the in-app billing library's observer type (see BillingController).
 */
package net.robotmedia.billing;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {

	void onBillingChecked(boolean supported);

	void onPurchaseStateChanged(String productId, Transaction.PurchaseState state);

	void onRequestPurchaseResponse(String productId, BillingRequest.ResponseCode response);
}
