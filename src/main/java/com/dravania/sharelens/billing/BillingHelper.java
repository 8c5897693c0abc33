/*
 * Reports whether billing exists and whether full features are on. With no billing API every
 * feature counts as unlocked; otherwise the UPGRADED_TO_FULL preference decides, read fresh on
 * each call.
 */
package com.dravania.sharelens.billing;

import android.content.Context;

import com.dravania.sharelens.util.SharelensPrefs;

public class BillingHelper
{
	private final Context context;
	private final BillingApi billingApi;
	

	public BillingHelper(BillingApi billingApi, Context appContext)
	{
		this.context = appContext;
		this.billingApi = billingApi;
	}
	
	public boolean isBillingEnabled()
	{
		return this.billingApi!=null;
	}
	


    public boolean isFullVersionEnabled(){
        if (billingApi == null)
        {
            return true;
        }
        else
        {
            // The default "N" means not upgraded until a value is written.
            String fullVersionEnabled = SharelensPrefs.getValueAsString(context, SharelensPrefs.UPGRADED_TO_FULL, "N");
            return fullVersionEnabled.equals("Y");
        }
    }
}
