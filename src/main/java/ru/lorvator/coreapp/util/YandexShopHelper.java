/*
 * Does the same product loading and purchase handling as ShopHelper, but through OpenIabHelper
 * configured for a single store. After setup, a background task fetches the server product list
 * and publishes it in ShopUtil.shopItems. It registers the SKUs with InAppConfig, reads the
 * store's billing service by reflection to fetch SKU details, then republishes the filtered,
 * sorted list and posts an inventory query to the main thread. Unlike ShopHelper, each purchase is
 * reported to the server before it is consumed. Purchases already owned at startup report only
 * through toasts, while purchases made through purchase end in the OnPaymentComplete callbacks.
 */
package ru.lorvator.coreapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.OpenAppstore;
import org.onepf.oms.appstore.googleUtils.IabResult;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.iab.InAppConfig;
import ru.lorvator.coreapp.util.shop.ShopUtil;

public class YandexShopHelper {
    private static final String TAG = "ShopHelper";
    private Context context;
    /**
     * Replaced by each init that has a network connection, and disposed by destroy or by the next
     * init.
     */
    private OpenIabHelper mHelper;
    private OnPaymentComplete onPaymentComplete;
    private OnInitComplete onInitComplete;
    private ProgressDialog progressDialog;
    private boolean process;


    public YandexShopHelper(Context context) {
        this.context = context;
    }


    /**
     * Each call replaces the callbacks and the helper. Without a network connection the dialog is
     * cancelled and no init callback fires.
     */
    public void init(final OnInitComplete onInitComplete, final OnPaymentComplete onPaymentComplete, final ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        this.onInitComplete = onInitComplete;
        this.onPaymentComplete = onPaymentComplete;
        showWait();

        if (GameUtil.haveNetworkConnection(context)) {
            InAppConfig.init();
            // One store name is both the only available store and the preferred one, and its key
            // comes from InAppConfig.STORE_KEYS_MAP. Setup reports to onIabSetupFinishedListener.
            OpenIabHelper.Options builder = new OpenIabHelper.Options.Builder()
                    .addAvailableStoreNames("com.yandex.store")
                    .addPreferredStoreName("com.yandex.store")
                    .setStoreSearchStrategy(1)
                    .addStoreKey("com.yandex.store", InAppConfig.STORE_KEYS_MAP.get("com.yandex.store"))
                    .build();
            mHelper = new OpenIabHelper(context, builder);
            mHelper.startSetup(onIabSetupFinishedListener);
        } else {
            showError();
        }
    }

    /**
     * A failed setup only cancels the dialog. On success the load runs on the ThreadUtil executor
     * and ends, on that thread, in exactly one init callback.
     */
    private org.onepf.oms.appstore.googleUtils.IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new org.onepf.oms.appstore.googleUtils.IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");
            if (result.isSuccess()) {
                ThreadUtil.executeInBG(new Runnable() {
                    public void run() {
                        boolean error = true;
                        try {
                            ShopUtil.clearShopItems();
                            ShopUtil.ShopItems shopItems = ShopUtil.requestYandexProducts();
                            // The server list is published before any store check.
                            // ShopUtil.shopItems holds this unfiltered list until the filtered one
                            // replaces it below, and keeps it if the store step fails.
                            ShopUtil.shopItems = shopItems;
                            if (shopItems != null && shopItems.hasItems()) {
                                ArrayList<String> skuList = new ArrayList<String>();
                                for (ShopItem si : shopItems.getItems()) {
                                    skuList.add(si.inAppId);
                                }
                                InAppConfig.updateSKU(skuList);

                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                                try {
                                    // The billing service is not exposed by OpenIabHelper, so it is read via reflection
                                    Field f = OpenIabHelper.class.getDeclaredField("appstore");
                                    f.setAccessible(true);
                                    // The cast to OpenAppstore and the field lookups throw if the
                                    // library's internals differ. Those exceptions reach the outer
                                    // catch and end in onError.
                                    Appstore appstore = (Appstore) f.get(mHelper);
                                    AppstoreInAppBillingService iabHelper = ((OpenAppstore) appstore).getInAppBillingService();
                                    // mService is declared on googleUtils.IabHelper, so reading it
                                    // works only when the billing service object is an instance of
                                    // that class.
                                    f = org.onepf.oms.appstore.googleUtils.IabHelper.class.getDeclaredField("mService");
                                    f.setAccessible(true);
                                    IInAppBillingService mService = (IInAppBillingService) f.get(iabHelper);

                                    Bundle skuDetails = mService.getSkuDetails(3,
                                            AppApplication.getAppContext().getPackageName(), "inapp", querySkus);

                                    if (skuDetails.containsKey("RESPONSE_CODE")
                                            && (skuDetails.getInt("RESPONSE_CODE") == org.onepf.oms.appstore.googleUtils.IabHelper.BILLING_RESPONSE_RESULT_OK)) {
                                        ArrayList<String> responseList = skuDetails
                                                .getStringArrayList("DETAILS_LIST");
                                        if (responseList != null && responseList.size() > 0) {
                                            ArrayList<ShopItem> localItems = new ArrayList<ShopItem>(
                                                    responseList.size());
                                            for (String thisResponse : responseList) {
                                                try {
                                                    JSONObject object = new JSONObject(thisResponse);
                                                    ShopItem localItem = new ShopItem();
                                                    localItem.inAppId = object.getString("productId");
                                                    // Details whose productId is not in the server list
                                                    // are skipped, so only items known to both sides
                                                    // survive.
                                                    ShopItem remoteItem = shopItems.getShopItem(localItem.inAppId);
                                                    if (remoteItem != null) {
                                                        localItem.price = object.getString("price");
                                                        // priceMicros is parsed from the price text: the
                                                        // digits between the first space and the first dot,
                                                        // so "abc 149.00" gives 149. Without a space it
                                                        // keeps the value a new ShopItem starts with. A
                                                        // non-numeric part throws NumberFormatException,
                                                        // which this JSONException catch does not take, so
                                                        // the whole load ends in onError.
                                                        if (object.getString("price").contains(" ")) {
                                                            localItem.priceMicros = Integer.parseInt(object.getString("price").substring(object.getString("price").indexOf(" ") + 1, object.getString("price").indexOf(".")));
                                                        }
                                                        localItem.realMoney = remoteItem.realMoney;
                                                        localItems.add(localItem);
                                                    }
                                                } catch (JSONException e) {
                                                }
                                            }

                                            final ShopUtil.ShopItems newShopItems = new ShopUtil.ShopItems();
                                            // Sorts by that parsed whole-number price, cheapest
                                            // first.
                                            Collections.sort(localItems, new Comparator<ShopItem>() {
                                                @Override
                                                public int compare(ShopItem si1, ShopItem si2) {
                                                    return si1.priceMicros - si2.priceMicros;
                                                }
                                            });

                                            // Of neighbouring items with the same price keep the one with more real money
                                            int i = 0;
                                            // Same neighbour rule as in ShopHelper: i steps back
                                            // after a removal so the survivor meets its new
                                            // neighbour. For example, prices 149,149 with
                                            // realMoney 3,8 leave only the second item.
                                            while (i < localItems.size()) {
                                                if (i < localItems.size() - 1) {
                                                    ShopItem si1 = localItems.get(i);
                                                    ShopItem si2 = localItems.get(i + 1);
                                                    if (si1.priceMicros == si2.priceMicros && si1.realMoney < si2.realMoney) {
                                                        localItems.remove(i);
                                                        i--;
                                                    }
                                                }
                                                i++;
                                            }
                                            newShopItems.items = localItems;
                                            newShopItems.creationTime = System.currentTimeMillis();
                                            // Replaces the unfiltered list published earlier, and
                                            // queryInventoryFinishedListener reads this one.
                                            ShopUtil.shopItems = newShopItems;

                                            if (newShopItems.hasItems()) {
                                                final List<String> skuIds = new ArrayList<String>(newShopItems.getItems().size());
                                                for (ShopItem localShopItem : newShopItems.getItems()) {
                                                    skuIds.add(localShopItem.inAppId);
                                                }

                                                // error is cleared once the query is posted, before
                                                // the query has run.
                                                ThreadUtil.postOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mHelper.queryInventoryAsync(false, skuIds, queryInventoryFinishedListener);
                                                    }
                                                });
                                                error = false;
                                            }
                                        }
                                    }
                                } catch (RemoteException e) {
                                }
                            }
                        } catch (Exception e) {
                            // Reflection failures, a failed cast, parse errors and server-request
                            // errors all land here. A RemoteException is caught above instead, so
                            // it skips the log and showError but still gives onError.
                            Log.e(TAG, "Error", e);
                            showError();
                        }

                        if (!error) {
                            onInitComplete.onComplete();
                        } else {
                            onInitComplete.onError();
                        }
                    }
                });
            } else {
                dismissInProcessDialog();
            }
        }
    };

    /**
     * Needs a helper from init. The result comes back through handleActivityResult into
     * purchaseFinishedListener.
     */
    public void purchase(Activity activity, String sku) {
        mHelper.launchPurchaseFlow(activity, sku, 10001, purchaseFinishedListener);
    }

    /**
     * Returns false before any helper exists; otherwise OpenIabHelper decides whether the result
     * belongs to its purchase flow. The hosting activity must forward its activity results here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only for the inventory query started after setup. On success the owned purchases of the
     * published SKUs are handled on a background thread; a failed query only cancels the dialog.
     */
    private org.onepf.oms.appstore.googleUtils.IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new org.onepf.oms.appstore.googleUtils.IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, org.onepf.oms.appstore.googleUtils.Inventory inv) {
            if (result.isSuccess()) {
                List<org.onepf.oms.appstore.googleUtils.Purchase> purchases = new ArrayList<org.onepf.oms.appstore.googleUtils.Purchase>();
                List<ShopItem> list = ShopUtil.shopItems.getItems();
                for (ShopItem shopItem : list) {
                    org.onepf.oms.appstore.googleUtils.Purchase purchase = inv.getPurchase(shopItem.inAppId);
                    if (purchase != null) {
                        purchases.add(purchase);
                    }
                }
                // Each purchase is first reported to the server and consumed only if the report
                // succeeded. A purchase whose report fails stays owned, so the next init's
                // inventory query finds it again while its SKU is still listed. No
                // OnPaymentComplete callback fires on this path; outcomes show as toasts on the
                // main thread.
                ThreadUtil.executeInBG(new Runnable() {
                    public void run() {
                        boolean hasErrors = false;
                        for (final org.onepf.oms.appstore.googleUtils.Purchase purchase : purchases) {
                            boolean result = ShopUtil.doYandexPayPostRequest(purchase);
                            // hasErrors gathers failures across the loop, so at most one
                            // go-to-support toast is shown for failed reports.
                            if (!hasErrors && !result) {
                                hasErrors = true;
                            }
                            if (result) {
                                // Each consumption is started separately with its own listener,
                                // which posts a toast for its outcome to the main thread.
                                mHelper.consumeAsync(purchase, new org.onepf.oms.appstore.googleUtils.IabHelper.OnConsumeFinishedListener() {
                                    public void onConsumeFinished(org.onepf.oms.appstore.googleUtils.Purchase purchase,
                                                                  final IabResult result) {
                                        ThreadUtil.postOnUiThread(new Runnable() {
                                            public void run() {
                                                if (result.isSuccess()) {
                                                    Toast.makeText(context, R.string.byu_consume, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        if (hasErrors) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            } else {
                showError();
            }
        }
    };

    /**
     * Used only for purchases made through purchase, which were already reported before
     * consumption. It fires one payment callback per result: onComplete for each consumed purchase
     * and onError for each failed consumption.
     */
    private org.onepf.oms.appstore.googleUtils.IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener =
            new org.onepf.oms.appstore.googleUtils.IabHelper.OnConsumeMultiFinishedListener() {
                public void onConsumeMultiFinished(List<org.onepf.oms.appstore.googleUtils.Purchase> purchases, final List<IabResult> results) {
                    for (int i = 0; i < results.size(); i++) {
                        IabResult result = results.get(i);
                        if (result.isSuccess()) {
                            onPaymentComplete.onComplete();
                        } else {
                            onPaymentComplete.onError();
                        }
                    }
                }
            };


    /**
     * On success the dialog switches to the sending message, and the purchase is reported to the
     * server on a background thread. Only a successful report leads to consumption and then
     * onComplete; a failed report fires onError at once.
     */
    private org.onepf.oms.appstore.googleUtils.IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new org.onepf.oms.appstore.googleUtils.IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final org.onepf.oms.appstore.googleUtils.Purchase purchase) {
            if (result.isSuccess()) {
                showInProcessDialog();
                ThreadUtil.executeInBG(new Runnable() {
                    public void run() {
                        process = true;
                        boolean result = ShopUtil.doYandexPayPostRequest(purchase);
                        if (result) {
                            mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);
                        } else {
                            onPaymentComplete.onError();
                        }
                    }
                });
            } else {
                // Already owned shows the to-complete alert, a user cancel shows nothing, and any
                // other failure shows the try-later alert.
                if (result.getResponse() == org.onepf.oms.appstore.googleUtils.IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
                } else if (result.getResponse() != org.onepf.oms.appstore.googleUtils.IabHelper.IABHELPER_USER_CANCELLED) {
                    AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
                }
            }
        }
    };

    private void showInProcessDialog() {
        // The dialog keeps this message, so later showWait calls display it too.
        progressDialog.setMessage(context.getString(R.string.buy_send_to_server));
        progressDialog.show();
    }

    private void dismissInProcessDialog() {
        progressDialog.cancel();
    }

    private void showWait() {
        progressDialog.show();
    }

    /**
     * Cancels the dialog exactly as dismissInProcessDialog does.
     */
    private void showError() {
        progressDialog.cancel();
    }

    /**
     * Needs the dialog supplied by init. Disposes the helper only if one was created.
     */
    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        dismissInProcessDialog();
    }

    /**
     * Exactly one of the two is called for each successful setup, from the background executor
     * thread.
     */
    public interface OnInitComplete {
        void onComplete();

        void onError();
    }

    /**
     * Called only for purchases made through purchase: onComplete for each consumed purchase,
     * onError for each failed report or failed consumption.
     */
    public interface OnPaymentComplete {
        void onComplete();

        void onError();
    }
}
