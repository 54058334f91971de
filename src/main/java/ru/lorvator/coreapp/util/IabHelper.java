/*
 * Wraps the store's in-app billing service for one context. startSetup binds the service, and its
 * listener must report success before queryInventoryAsync, launchPurchaseFlow or consumeAsync are
 * used, since they call mService directly. Owned purchases and consumption are queried on a
 * background thread. A purchase starts from getBuyIntent and finishes when the activity passes its
 * result to handleActivityResult, which matches it to the stored request code and listener.
 * dispose unbinds the service and drops the pending listener, and subclasses change only the
 * service intent.
 */
package ru.lorvator.coreapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.lorvator.coreapp.util.core.IabResult;

/**
 * In-app billing v3 over the store's IInAppBillingService: setup, owned purchases, the purchase
 * flow and consumption. Every listener is called on the UI thread. The purchase signature is not
 * checked here: it goes to the game's server with the purchase.
 */
public class IabHelper {
    /**
     * Non-negative codes come from the store; the negative IABHELPER codes are made here for
     * failures the store never reported, and IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call asks for billing API 3 and the one-time inapp product type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    public IInAppBillingService mService;
    /**
     * Kept for unbinding; null when binding failed or after dispose, so a second dispose does
     * nothing more.
     */
    private ServiceConnection serviceConnection;
    /**
     * The request code of the pending purchase, compared in handleActivityResult.
     */
    private int requestCode;
    /**
     * Non-null only while a purchase flow is pending; it is cleared before being called so each
     * purchase result is delivered once.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    /**
     * The store's billing service to bind: Google Play's.
     */
    protected Intent getServiceIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays unavailable if asInterface gave no service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Runs on each connection, so a reconnect after onServiceDisconnected reports
                // setup again.
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays, and Android may connect again later.
                mService = null;
            }
        };
        // When bindService fails, the listener is called before startSetup returns; otherwise it
        // waits for onServiceConnected on the main thread.
        if (!context.bindService(getServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        mService = null;
        purchaseListener = null;
    }

    /**
     * Lists the owned in-app purchases in the background; the skus are not needed for that.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // getPurchases is a blocking IPC call, hence the background thread; the result is posted
        // back to the UI thread.
        ThreadUtil.executeInBG(new Runnable() {
            @Override
            public void run() {
                // The inventory is passed on even on failure, holding whatever pages or entries
                // were read before the failure.
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory");
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    /**
     * Follows continuation tokens. With two pages, the first call with a null token returns, say,
     * token t, the second call with t returns none, and the loop ends with OK. A non-OK code on
     * any page returns at once.
     */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // data and signatures are paired by index.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store for the buy screen of the sku; its result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        // Everything runs later on the UI thread, so launchPurchaseFlow returns before the store
        // is asked and before any failure reaches the listener.
        ThreadUtil.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    Bundle buyIntent = mService.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                    response = buyIntent.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Stored only when the buy intent was granted; a failed launch is reported
                        // right here with a null purchase instead.
                        IabHelper.this.requestCode = requestCode;
                        purchaseListener = listener;
                        PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        return;
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (IntentSender.SendIntentException e) {
                    response = IABHELPER_SEND_INTENT_FAILED;
                }
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
            }
        });
    }

    /**
     * Returns false for a result that is not the pending purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity must forward its onActivityResult here. A foreign request code, or no
        // pending listener after dispose or an earlier result, returns false and leaves the state
        // alone.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK, while a null intent is a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // RESULT_OK with code 0 and purchase data succeeds, and RESULT_CANCELED always becomes
        // USER_CANCELLED. Any other result with code 0, such as RESULT_OK lacking purchase data,
        // becomes UNKNOWN_PURCHASE_RESPONSE. Otherwise the store's code, say 7 with RESULT_OK, is
        // passed on unchanged.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
                return true;
            } catch (JSONException e) {
                // Unparsable purchase JSON falls through to the failure call below.
                response = IABHELPER_BAD_RESPONSE;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        return true;
    }

    /**
     * Each purchase is consumed in order on a background thread, and one failing does not stop the
     * rest. When the listener gets both lists on the UI thread, results[i] belongs to
     * purchases[i].
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        ThreadUtil.executeInBG(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new IabResult(response, "Consume " + purchase.getSku()));
                }
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
