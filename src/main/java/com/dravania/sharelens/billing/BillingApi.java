package com.dravania.sharelens.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Store billing abstraction. BillingFactory creates implementations by class name through
 * reflection, so they need a public no-argument constructor.
 */
public interface BillingApi
{	
	/**
	 * Initialize
	 *
	 * @param context context
	 * @return true if success
	 */
	boolean initialize(Context context);
	
	/**
	 * Call on shutdown
	 */
	void shutdown();
	
	
	/**
	 * Whether it has been initialized
	 * @return true if it is ready to deliver products
	 */
	boolean isInitialized();
	
	/**
	 * launch a billing activity to purchase the product with this SKU
	 * @param activity
	 * @param sku
	 * @param listener callback for the billing activity
	 */
	void startPurchase(Activity activity, String sku, final OnPurchaseActionListener listener);
	
	/**
	 * Notify of activity result that has to be passed again to the billing library
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);


	/**
	 * Query the items the user has already purchased
	 */
	void requestPurchasedItems();
}
