/*
 * Stand-in for the in-app billing library's observer base (see BillingController).
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.IBillingObserver;

public abstract class AbstractBillingObserver implements IBillingObserver {

	protected Activity activity;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}
}
