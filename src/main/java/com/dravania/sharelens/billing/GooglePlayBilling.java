/*
 * Implements BillingApi on the in-app billing helper library. initialize builds the helper once
 * and starts asynchronous setup. A successful setup marks the object initialized and queries the
 * inventory, whose result syncs the UPGRADED_TO_FULL preference with ownership of the basic
 * upgrade SKU. Purchases run through launchPurchaseFlow with BILLING_REQ_CODE and finish only
 * after the hosting activity passes its result to onActivityResult. startPurchase and
 * onActivityResult use the helper directly, so initialize must have run and shutdown must not
 * have.
 */
package com.dravania.sharelens.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.dravania.camera.LO;
import com.dravania.sharelens.util.SharelensPrefs;

public class GooglePlayBilling implements BillingApi, 
				IabHelper.OnIabSetupFinishedListener,
				IabHelper.QueryInventoryFinishedListener
				{

	private static final String SKU_BASICUPGRADE = "sharelens_basicupgrade";
	
	/**
	 * Joined in initialize into the key string handed to IabHelper.
	 */
	private static final String KEY1 = "YOUR_LICENSE_KEY_PART1";
	private static final String KEY2 = "YOUR_LICENSE_KEY_PART2";
	
	private IabHelper iabHelper;
    /**
     * Set true only by a successful setup callback; requestPurchasedItems does nothing while it is
     * false.
     */
    private boolean initialized=false;
    /**
     * Used for preference access and toasts in the inventory callback.
     */
    private Context context;

	public GooglePlayBilling(){
		
	}
	
	@Override
	public boolean initialize(Context appContext) {		
		LO.i("SHARELENS_IAB : init!");
		
		// Repeat calls keep the first helper. The method always returns true, so readiness must be
		// read from isInitialized.
		if(iabHelper == null) {
            iabHelper = new IabHelper(appContext, KEY1+KEY2);  
            
         
           iabHelper.startSetup(this);
        }
        
        
		this.context = appContext;
		
		return true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

    @Override
    public void onIabSetupFinished(IabResult result) {
        LO.i("SHARELENS_IAB:" + result);
        // A failed setup leaves initialized false and skips the inventory query.
        if(result.isSuccess()) {
            initialized = true;
            requestPurchasedItems();
        }
        
    }

	@Override
	public void shutdown() {
		if (this.iabHelper != null) 
        {
            this.iabHelper.dispose();
        }
        // Cleared so a later initialize creates a new helper rather than reusing the disposed one.
        this.iabHelper = null;
        this.initialized=false;

	}

	@Override
    public void startPurchase(final Activity activity,final String sku, final OnPurchaseActionListener listener)
    {    
       
                    
       try{
         this.iabHelper.launchPurchaseFlow(activity, sku, BillingFactory.BILLING_REQ_CODE,
                      new IabHelper.OnIabPurchaseFinishedListener() {                    

                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {  
                            
                            // The listener gets only the success flag and the requested sku, not
                            // the purchase details.
                            if (result.isSuccess())
                            {
                                listener.onPurchase(true, sku);
                            }
                            else
                            {
                                listener.onPurchase(false, sku);
                            }
                            
                        }
                    });
        }
        catch(Exception ex)
        {
        	
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The activity must pass its result here so the helper can complete a pending purchase
		// flow.
		this.iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv)
	{
        LO.i("SHARELENS_IAB:onQueryInventoryFinished"+result+" "+inv);
        // A failed query leaves the stored flag as it was.
        if (result.isSuccess())
        {                      
            LO.i("SHARELENS_IAB: has purchase of SKU_BASICUPGRADE:"+inv.hasPurchase(SKU_BASICUPGRADE));            
            
            String upgraded = SharelensPrefs.getValueAsString(this.context,SharelensPrefs.UPGRADED_TO_FULL,"N");            
            boolean hasUpgrade = upgraded.equals("Y");
                
            // If the SKU is owned and the flag is "N", "Y" is written and a toast shows. If it is
            // not owned and the flag is "Y", "N" is written and a toast shows. In both other cases
            // nothing is written.
            if (inv.hasPurchase(SKU_BASICUPGRADE))
            {
                if (!hasUpgrade)
                {
                    SharelensPrefs.setValueAsString(this.context,SharelensPrefs.UPGRADED_TO_FULL,"Y");
                    Toast.makeText(this.context, "Upgraded to full version", Toast.LENGTH_SHORT).show();
                    LO.i("SHARELENS_IAB:onQueryInventoryFinished upgrade");
                }
            }
            else
            {
                if (hasUpgrade)
                {
                    SharelensPrefs.setValueAsString(this.context,SharelensPrefs.UPGRADED_TO_FULL,"N");                  
                    Toast.makeText(this.context, "Downgraded to free version", Toast.LENGTH_SHORT).show();                  
                    LO.i("SHARELENS_IAB:onQueryInventoryFinished downgrade");
                }
            }    
              
        }
	}

    @Override
    public void requestPurchasedItems() {
        try
        {
            // Any exception from starting the query is printed and then dropped.
            if (this.initialized) {
                this.iabHelper.queryInventoryAsync(this);    
            }
            
       }
       catch(Exception ex)
       {
       	ex.printStackTrace();
       }
    }

}
