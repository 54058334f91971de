/*
 * Loads the purchasable product list and runs in-app purchases through IabHelper. init disposes
 * any earlier helper, shows the supplied progress dialog and starts billing setup. Once setup
 * succeeds, a background task merges the server's product list with the store's SKU details,
 * publishes the result in the static ShopUtil.shopItems and posts an inventory query to the main
 * thread. Owned purchases found there, and purchases finished through purchase, are consumed and
 * then each reported to the server, with outcomes delivered through the two callback interfaces.
 * Every other call needs init to have run first, and handleActivityResult must receive the
 * activity's results for purchase flows to finish.
 */
package ru.lorvator.coreapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.core.IabResult;
import ru.lorvator.coreapp.util.shop.ShopUtil;

public class ShopHelper {
    private static final String TAG = "ShopHelper";
    private Context context;
    /**
     * init disposes and clears this first, so after an init without a network connection it stays
     * null.
     */
    private IabHelper mHelper;
    private OnPaymentComplete onPaymentComplete;
    private OnInitComplete onInitComplete;
    /**
     * Supplied by init and used by all the dialog helpers and by destroy, so init must run before
     * any of them.
     */
    private ProgressDialog progressDialog;
    private boolean process;


    public ShopHelper(Context context) {
        this.context = context;
    }


    /**
     * May be called again to restart, and each call replaces the callbacks and the helper. Without
     * a network connection the dialog is cancelled and neither init callback fires.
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
            String base64EncodedPublicKey = GameUtil.getGoogleSecret();
            mHelper = new IabHelper(context, base64EncodedPublicKey);
            // Setup reports back through onIabSetupFinishedListener, which does the rest of the
            // initialisation.
            mHelper.startSetup(onIabSetupFinishedListener);
        } else {
            showError();
        }
    }

    /**
     * On success the product load runs on the ThreadUtil executor, so onInitComplete is called
     * from that background thread, not the main thread.
     */
    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");
            if (result.isSuccess()) {
                ThreadUtil.executeInBG(new Runnable() {
                    public void run() {
                        // Starts true and is cleared only after the inventory query is posted.
                        // Every early exit therefore ends in onError: no server products, a bad
                        // response code, empty details, nothing left according to hasItems, or a
                        // RemoteException.
                        boolean error = true;
                        try {
                            ShopUtil.clearShopItems();
                            ShopUtil.ShopItems shopItems = ShopUtil.requestProducts();
                            if (shopItems != null && shopItems.hasItems()) {
                                ArrayList<String> skuList = new ArrayList<String>();
                                for (ShopItem si : shopItems.getItems()) {
                                    skuList.add(si.inAppId);
                                }

                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                                try {
                                    // Uses billing API version 3 with type inapp. The reply
                                    // carries RESPONSE_CODE and, when it is OK, DETAILS_LIST as
                                    // JSON strings.
                                    Bundle skuDetails = mHelper.mService.getSkuDetails(3,
                                            AppApplication.getAppContext().getPackageName(), "inapp", querySkus);

                                    // Any response code other than OK, or a missing code, leaves
                                    // error true, so onError is reported.
                                    if (skuDetails.containsKey("RESPONSE_CODE")
                                            && (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK)) {
                                        ArrayList<String> responseList = skuDetails
                                                .getStringArrayList("DETAILS_LIST");
                                        if (responseList != null && responseList.size() > 0) {
                                            ArrayList<ShopItem> localItems = new ArrayList<ShopItem>(
                                                    responseList.size());
                                            for (String thisResponse : responseList) {
                                                // An entry with a missing or malformed field is
                                                // dropped by the empty catch, so the store list can
                                                // end up shorter than the server list.
                                                try {
                                                    JSONObject object = new JSONObject(thisResponse);
                                                    ShopItem localItem = new ShopItem();
                                                    localItem.inAppId = object.getString("productId");
                                                    localItem.price = object.getString("price");
                                                    localItem.currency = object.getString("price_currency_code");
                                                    localItem.priceMicros = object.getInt("price_amount_micros");
                                                    // Price fields come from the store, while realMoney
                                                    // is copied from the server entry with the same
                                                    // productId.
                                                    ShopItem remoteItem = shopItems.getShopItem(localItem.inAppId);
                                                    localItem.realMoney = remoteItem.realMoney;
                                                    localItems.add(localItem);
                                                } catch (JSONException e) {
                                                }
                                            }

                                            final ShopUtil.ShopItems newShopItems = new ShopUtil.ShopItems();
                                            // Sorts ascending by priceMicros, so the cheapest item
                                            // comes first.
                                            Collections.sort(localItems, new Comparator<ShopItem>() {
                                                @Override
                                                public int compare(ShopItem si1, ShopItem si2) {
                                                    return si1.priceMicros - si2.priceMicros;
                                                }
                                            });

                                            // Of neighbouring items with the same price keep the one with more real money
                                            int i = 0;
                                            // An item is removed only when the next one has the
                                            // same price and more realMoney. After a removal, i--
                                            // followed by i++ keeps the index in place so the
                                            // survivor is checked against its new neighbour.
                                            // Example: prices 100,100,200 with realMoney 5,10,20.
                                            // At i=0 the first item is removed and i ends at 0
                                            // again, then 100 and 200 differ, leaving
                                            // (100,10),(200,20).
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
                                            // queryInventoryFinishedListener later reads this
                                            // static list to know which SKUs to look for.
                                            ShopUtil.shopItems = newShopItems;

                                            if (newShopItems.hasItems()) {
                                                final List<String> skuIds = new ArrayList<String>(newShopItems.getItems().size());
                                                for (ShopItem localShopItem : newShopItems.getItems()) {
                                                    skuIds.add(localShopItem.inAppId);
                                                }

                                                // The inventory query is started from the main
                                                // thread. error is cleared right after posting,
                                                // before the query runs, so onComplete does not mean
                                                // the inventory check has finished.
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
                            // Any other exception, for example from the server request, cancels
                            // the dialog here and still falls through to onError, because error is
                            // still true.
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
                // A failed setup only hides the dialog, and the caller gets no init callback.
                dismissInProcessDialog();
            }
        }
    };

    /**
     * Needs a helper from init. The flow uses request code 10001, and its result comes back
     * through handleActivityResult into purchaseFinishedListener.
     */
    public void purchase(Activity activity, String sku) {
        mHelper.launchPurchaseFlow(activity, sku, 10001, purchaseFinishedListener);
    }

    /**
     * Returns false before any helper exists; otherwise the helper decides whether the result
     * belongs to its purchase flow. The hosting activity must forward its activity results here
     * for purchases to complete.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success, looks up each SKU of the published ShopUtil.shopItems in the inventory and
     * consumes every owned one in a single batch; when none is owned, nothing more happens. A
     * failed query only cancels the dialog.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isSuccess()) {
                List<Purchase> purchases = new ArrayList<Purchase>();
                List<ShopItem> list = ShopUtil.shopItems.getItems();
                for (ShopItem shopItem : list) {
                    Purchase purchase = inv.getPurchase(shopItem.inAppId);
                    if (purchase != null) {
                        purchases.add(purchase);
                    }
                }
                if (purchases.size() > 0) {
                    mHelper.consumeAsync(purchases, onConsumeMultiFinishedListener);
                }
            } else {
                showError();
            }
        }
    };

    /**
     * results and purchases share indexes. Each successful consumption is reported to the server
     * on a background thread and fires one payment callback. A failed consumption fires the error
     * callback.
     */
    private IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                public void onConsumeMultiFinished(List<Purchase> purchases, final List<IabResult> results) {
                    for (int i = 0; i < results.size(); i++) {
                        IabResult result = results.get(i);
                        if (result.isSuccess()) {
                            final Purchase purchase = purchases.get(i);
                            ThreadUtil.executeInBG(new Runnable() {
                                public void run() {
                                    process = true;
                                    // The report runs after consumption succeeded. Here
                                    // onPaymentComplete is called from the executor thread, while
                                    // the failure branch below calls it from the consume
                                    // listener's thread.
                                    boolean result = ShopUtil.doPayPostRequest(purchase);
                                    process = false;
                                    if (result) {
                                        onPaymentComplete.onComplete();
                                    } else {
                                        onPaymentComplete.onError();
                                    }
                                }
                            });
                        } else {
                            onPaymentComplete.onError();
                        }
                    }
                }
            };


    /**
     * On success the dialog switches to the sending-to-server message, and the purchase is
     * consumed through onConsumeMultiFinishedListener, which then reports it to the server. Any
     * response other than 7, a cancelled flow included, shows the try-later alert.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                showInProcessDialog();
                mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);
            } else {
                // 7: item already owned
                if (result.getResponse() == 7) {
                    AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
                } else {
                    AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
                }
            }
        }
    };

    private void showInProcessDialog() {
        progressDialog.setMessage(context.getResources().getString(R.string.buy_send_to_server));
        progressDialog.show();
    }

    private void dismissInProcessDialog() {
        progressDialog.cancel();
    }

    /**
     * Shows the dialog with whatever message it last had, because init does not reset the message.
     */
    private void showWait() {
        progressDialog.show();
    }

    /**
     * Has the same effect as dismissInProcessDialog: both cancel the dialog.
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
     * Fired once per consumed purchase: onComplete when the server report succeeds, onError for a
     * failed consumption or a failed report. Several owned purchases can therefore produce several
     * calls.
     */
    public interface OnPaymentComplete {
        void onComplete();

        void onError();
    }
}
