package com.dravania.sharelens.billing;

/**
 * Gets the purchase outcome. GooglePlayBilling reports true only when the billing result
 * succeeded.
 */
public interface OnPurchaseActionListener
{
	/**
	 * 	Method called when an Action is finalized. If an item is already owned, the callback is invoked with true
	 * @param success	whether the action was successful
	 * @param itemName	the sku of the item that was requested for purchase
	 */
	void onPurchase(boolean success, String itemName); 
	

}
