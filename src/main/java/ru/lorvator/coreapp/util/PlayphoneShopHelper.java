/*
 * Wraps an in-app billing helper so a shop screen can load prices, restore unconsumed purchases
 * and buy items. init shows the caller's progress dialog, checks the network and starts helper
 * setup. On success a background task fetches the server product list, asks the billing service
 * for store details, merges them and publishes the result to ShopUtil.shopItems, then posts an
 * inventory query to the UI thread. Owned items found there, and each new purchase, are consumed
 * and then reported to the server, with the outcome sent to OnPaymentComplete. init must run
 * before purchase, and the host activity must forward activity results to handleActivityResult.
 */
package ru.lorvator.coreapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.core.IabResult;
import ru.lorvator.coreapp.util.shop.ShopUtil;

public class PlayphoneShopHelper {

    private static final String TAG = "ShopHelper";
    /**
     * Recreated on every init call; its mService field is used directly for the product details
     * query.
     */
    private PlayphoneIabHelper mHelper;
    private OnInitComplete onInitComplete;
    private OnPaymentComplete onPaymentComplete;
    private boolean process;
    private Context context;
    /**
     * Supplied by init; every show and cancel helper below acts on it, so init must have run
     * first.
     */
    private ProgressDialog progressDialog;

    public PlayphoneShopHelper(Context context) {
        this.context = context;
    }

    /**
     * Any previous helper is disposed first so repeated init calls keep only one helper. Without a
     * network connection the dialog is cancelled and neither init callback fires.
     */
    public void init(OnInitComplete onInitComplete, OnPaymentComplete onPaymentComplete, ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        this.onInitComplete = onInitComplete;
        this.onPaymentComplete = onPaymentComplete;

        showWait();

        if (GameUtil.haveNetworkConnection(context)) {

            String base64EncodedPublicKey = GameUtil.getPlayphoneSecret();

            mHelper = new PlayphoneIabHelper(context, base64EncodedPublicKey);
            mHelper.startSetup(onIabSetupFinishedListener);

        } else {
            showError();
        }

    }

    public interface OnInitComplete {
        void onComplete();

        void onError();
    }

    public interface OnPaymentComplete {
        void onComplete();

        void onError();
    }

    /**
     * A failed setup only dismisses the dialog; no OnInitComplete callback is made.
     */
    private PlayphoneIabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new PlayphoneIabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");

            if (result.isSuccess()) {                                   //	получить список продуктов

                // The server request and the billing service call run off the UI thread.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // Stays true unless the inventory query was posted, so every other path
                        // ends in onError.
                        boolean fail = true;
                        // leaving this block early reports an init error without closing the dialog
                        request:
                        try {
                            ShopUtil.clearShopItems();                      //	запросить список продуктов
                            ShopUtil.ShopItems shopItems = ShopUtil.requestProducts();
                            // A null or empty server list skips the store query and reports an
                            // init error.
                            if (shopItems != null && shopItems.hasItems()) {

                                ArrayList<ShopItem> items;

                                //	запросить список продуктов в плейфоне
                                ArrayList<String> skuList = new ArrayList<>();
                                // Store ids are taken from the server list, so only products the
                                // server knows about are queried.
                                for (ShopItem si : shopItems.getItems()) {
                                    skuList.add(si.inAppId);
                                }

                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                                Bundle skuDetails;
                                try {
                                    // Queries API version 3 for "inapp" products of this package.
                                    // A missing RESPONSE_CODE, a code other than OK, an empty
                                    // DETAILS_LIST or a RemoteException all fall out as an init
                                    // error.
                                    skuDetails = mHelper.mService.getSkuDetails(3, AppApplication.getAppContext().getPackageName(), "inapp", querySkus);
                                    if (skuDetails.containsKey("RESPONSE_CODE")) {
                                        int response = skuDetails.getInt("RESPONSE_CODE");

                                        if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                            ArrayList<String> responseList
                                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                                            if (responseList != null && responseList.size() > 0) {
                                                items = new ArrayList<>(responseList.size());
                                                for (String thisResponse : responseList) {
                                                    try {
                                                        // Each details entry is a JSON string. A malformed
                                                        // entry, or one missing any of the four fields, is
                                                        // dropped silently, so items can be shorter than
                                                        // responseList.
                                                        JSONObject object = new JSONObject(thisResponse);

                                                        ShopItem item = new ShopItem();
                                                        item.inAppId = object.getString("productId");
                                                        item.price = object.getString("price");
                                                        item.currency = object.getString("price_currency_code");
                                                        item.priceMicros = object.getInt("price_amount_micros");

                                                        // realMoney is copied from the server entry with the
                                                        // same id; the store response has no such value.
                                                        ShopItem si = shopItems.getShopItem(item.inAppId);
                                                        item.realMoney = si.realMoney;
                                                        items.add(item);

                                                    } catch (JSONException ignored) {
                                                    }
                                                }
                                            } else {
                                                break request;
                                            }
                                        } else {
                                            break request;
                                        }
                                    } else {
                                        break request;
                                    }
                                } catch (RemoteException e) {
                                    break request;
                                }

                                ShopUtil.ShopItems actualShopItems = new ShopUtil.ShopItems();
                                // Ascending by price, e.g. 990000 micros sorts before 1990000,
                                // which groups equal prices next to each other for the loop below.
                                Collections.sort(items, new Comparator<ShopItem>() {
                                    public int compare(ShopItem o1, ShopItem o2) {
                                        return o1.priceMicros - o2.priceMicros;
                                    }
                                });
                                // For neighbours with equal price, the earlier one is removed when
                                // it has less realMoney, and i-- rechecks the same index against
                                // its new neighbour. Example: A(1000000, 50), B(1000000, 100),
                                // C(2000000, 200) gives i=0, A removed, i=-1, then B vs C differ,
                                // leaving B and C. An equal-price pair whose earlier item has the
                                // same or more realMoney is kept.
                                for (int i = 0; i < items.size(); i++) {
                                    if (i < items.size() - 1) {
                                        ShopItem cur = items.get(i);
                                        ShopItem next = items.get(i + 1);
                                        if (cur.priceMicros == next.priceMicros && cur.realMoney < next.realMoney) {
                                            items.remove(i);
                                            i--;
                                        }
                                    }
                                }
                                // Replaces the shared list that the inventory and purchase
                                // listeners read, stamped with the current time.
                                actualShopItems.items = items;
                                actualShopItems.creationTime = System.currentTimeMillis();
                                ShopUtil.shopItems = actualShopItems;

                                // If every details entry was dropped, no inventory query is made
                                // and fail stays true.
                                if (actualShopItems.hasItems()) {
                                    List<String> skus = new ArrayList<>(actualShopItems.getItems().size());
                                    for (ShopItem shopItem : actualShopItems.getItems())
                                        skus.add(shopItem.inAppId);

                                    // The inventory query is posted to the UI thread. Its listener
                                    // reads ShopUtil.shopItems, which was assigned just above.
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mHelper.queryInventoryAsync(false, skus, queryInventoryFinishedListener);
                                        }
                                    });

                                    // Set right after posting, so onComplete fires before the
                                    // inventory result arrives.
                                    fail = false;
                                }
                            }
                        } catch (Exception ignored) {
                            showError();
                        }

                        if (!fail) {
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
     * Collects the purchases the inventory still holds for the listed ids and consumes them in one
     * call. If none are found nothing more happens. A failed query only cancels the dialog.
     */
    private PlayphoneIabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new PlayphoneIabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isSuccess()) {
                List<Purchase> list = new ArrayList<>();

                List<ShopItem> items = ShopUtil.shopItems.getItems();
                for (ShopItem i : items) {
                    Purchase purchase = inv.getPurchase(i.inAppId);
                    if (purchase != null) {
                        list.add(purchase);
                    }
                }
                if (list.size() > 0) {
                    mHelper.consumeAsync(list,
                            onConsumeMultiFinishedListener);
                }
            } else {
                showError();
            }
        }
    };

    /**
     * Shared by inventory restore and new purchases.
     */
    private PlayphoneIabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new PlayphoneIabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases,
                                           List<IabResult> results) {
            // purchases and results are matched by index. A failed consume fires the error
            // callback; each successful one gets its own server request.
            for (int i = 0; i < results.size(); i++) {
                IabResult result = results.get(i);
                if (result.isSuccess()) {
                    final Purchase currentPurchase = purchases.get(i);

                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {
                            process = true;
                            // The server result picks the callback. With several purchases,
                            // onPaymentComplete can fire once per purchase.
                            boolean result = ShopUtil.doPayPostRequest(currentPurchase);
                            process = false;
                            if (result) {
                                onPaymentComplete.onComplete();
                            } else {
                                onPaymentComplete.onError();
                            }
                        }
                    });

                } else {
                    // A failed consume reports an error without contacting the server.
                    onPaymentComplete.onError();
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

    private void showWait() {
        progressDialog.show();
    }

    /**
     * Same effect as dismissInProcessDialog: both cancel the shared dialog.
     */
    private void showError() {
        progressDialog.cancel();
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void destroy() {
        // The helper is disposed but the field keeps its reference.
        if (mHelper != null) mHelper.dispose();
        dismissInProcessDialog();
    }

    // callback for when a purchase is finished
    private PlayphoneIabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new PlayphoneIabHelper.OnIabPurchaseFinishedListener() {
        // On success the sending dialog is shown and the purchase is consumed, which leads to the
        // server report. An analytics revenue event is then logged. Failures only show an alert.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {

                showInProcessDialog();
                mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);

                // Null when the SKU is missing from the current list; the event is then skipped,
                // but the consume has already started.
                ShopItem shopItem = ShopUtil.shopItems.getShopItem(purchase.getSku());

                if (shopItem != null) {
                    // Micros to whole units, e.g. 1990000 gives 1.99.
                    double revenue = shopItem.priceMicros / 1000000.0;

                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("af_revenue", revenue);
                    eventValue.put("af_content_type", "GAME_CURRENCY");
                    eventValue.put("af_content_id", shopItem.inAppId);
                    eventValue.put("af_currency", shopItem.currency);

                    AppsFlyerLib.getInstance().trackEvent(AppApplication.getAppContext(), "af_purchase", eventValue);
                }

            } else if (result.getResponse() == 7) { // item already owned
                AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
            } else {
                AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
            }
        }
    };

    /**
     * Needs the helper created by init. The flow's result returns only through
     * handleActivityResult, which then calls purchaseFinishedListener.
     */
    public void purchase(Activity activity, String inAppId) {
        // выбраная покупка
        mHelper.launchPurchaseFlow(activity, inAppId,
                10001, purchaseFinishedListener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when init has not created a helper; otherwise the helper decides whether
        // the result was its own.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
