/*
 * Stand-in for OpenIAB's googleUtils IabHelper: in-app billing v3 over a store's
 * IInAppBillingService, bound with the store's intent. Listeners are called on the main thread.
 */
package org.onepf.oms.appstore.googleUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.onepf.oms.AppstoreInAppBillingService;

public class IabHelper implements AppstoreInAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private final Context context;
    private final Intent serviceIntent;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private IInAppBillingService mService;
    private ServiceConnection connection;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
    }

    /**
     * Setting up a second time just binds again with a fresh connection in this stub, whereas
     * OpenIAB's IabHelper throws IllegalStateException when it is already set up.
     */
    @Override
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(3, context.getPackageName(), "inapp");
                    }
                } catch (Exception e) {
                    response = IABHELPER_ERROR_BASE;
                }
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        int response;
        try {
            // Before setup mService is null, so the NullPointerException is caught and the
            // listener gets -1000, whereas OpenIAB's IabHelper throws IllegalStateException
            // because setup is not done; every failure here gives the one code -1000, where the
            // library reports separate codes.
            Bundle buy = mService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "");
            response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                this.requestCode = requestCode;
                purchaseListener = listener;
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            response = IABHELPER_ERROR_BASE;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Cancelled"), null);
            return true;
        }
        int response = data == null ? IABHELPER_ERROR_BASE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        try {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
                return true;
            }
        } catch (Exception e) {
            response = IABHELPER_ERROR_BASE;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        return true;
    }

    @Override
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                int response;
                try {
                    // Only one page of owned in-app items is read, with a null continuation token,
                    // and no sku details are loaded, whereas OpenIAB's IabHelper follows the
                    // continuation token for further pages and, in this one-argument form, also
                    // queries sku details.
                    Bundle owned = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                    response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                        Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                        inventory.purchases.put(purchase.getSku(), purchase);
                    }
                } catch (Exception e) {
                    response = IABHELPER_ERROR_BASE;
                }
                final IabResult result = new IabResult(response, "Inventory");
                final Inventory found = inventory;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, found);
                    }
                });
            }
        });
    }

    @Override
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(3, context.getPackageName(), purchase.getToken());
                    } catch (Exception e) {
                        response = IABHELPER_ERROR_BASE;
                    }
                    results.add(new IabResult(response, "Consume"));
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    @Override
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        mService = null;
        background.shutdown();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
