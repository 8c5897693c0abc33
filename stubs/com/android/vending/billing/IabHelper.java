package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper and store: in-process replacement used by this app's build and tests.
 * It answers as the store would for a user who has bought nothing; results are posted on the main looper,
 * and a purchase result comes back through the activity's onActivityResult.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> OWNED = new HashSet<String>();

    private String pendingSku;
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    /**
     * Both arguments are ignored, so no purchase signature is checked, unlike the library helper,
     * which verifies purchases with this key.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Only tests call this; the store starts with nothing owned. */
    public static void setOwnedForTest(String sku, boolean owned) {
        synchronized (OWNED) {
            if (owned) {
                OWNED.add(sku);
            } else {
                OWNED.remove(sku);
            }
        }
    }

    private static boolean isOwned(String sku) {
        synchronized (OWNED) {
            return OWNED.contains(sku);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv;
        synchronized (OWNED) {
            inv = new Inventory(OWNED);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l) {
        pendingSku = sku;
        pendingRequestCode = requestCode;
        pendingListener = l;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    /**
     * The result code and data are ignored here. An owned SKU reports success and anything else
     * reports response 1, user canceled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener l = pendingListener;
        pendingListener = null;
        if (isOwned(pendingSku)) {
            l.onIabPurchaseFinished(new IabResult(0, "Item already owned"), new Purchase(pendingSku));
        } else {
            l.onIabPurchaseFinished(new IabResult(1, "User canceled"), null);
        }
        return true;
    }

    /**
     * Only the pending listener is dropped; there is no service connection to unbind.
     */
    public void dispose() {
        pendingListener = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
