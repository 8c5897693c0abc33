package com.dravania.sharelens.billing;

public class BillingFactory
{
	/**
	 * Request code for billing activity
	 */
	public static final int BILLING_REQ_CODE = 42;

	/**
	 * Basic upgrade SKU
	 */
	public static final String SKU_BASICUPGRADE = "sharelens_basicupgrade";
	
	/**
	 * Get the BillingApi-implementation
	 * @return BillingApi or null if no billing app available
	 */
	public static BillingApi getBillingApi()
	{
		BillingApi instance = null;
		// This condition is always true, so the Google Play implementation is always tried.
		if ("google" != null && "google".equals("google"))
		{
			try
			{
				String className =
						"com.dravania.sharelens.billing.GooglePlayBilling";
				// If the class is missing or cannot be built, the error is printed and null is
				// returned.
				instance = (BillingApi) Class.forName(className).newInstance();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

			}

		}		

		return instance;
	}
}
