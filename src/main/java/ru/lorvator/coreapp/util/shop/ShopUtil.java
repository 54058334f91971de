/*
 * Fetches the shop catalogue from the backend and reports completed purchases to it, creating a
 * new RestClient on each call. Both product requests send the game id, user id, channel id and
 * version code, and on response code 0 wrap the returned list in ShopItems, stamp it with the
 * current time and store it in the static shopItems cache. clearShopItems sets that cache back to
 * null. The payment methods forward a purchase's order id, original JSON and signature and count
 * HTTP 200 or 204 as success. The request and payment methods catch any exception, log it and
 * return null or false instead of throwing.
 */
package ru.lorvator.coreapp.util.shop;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.Purchase;

import retrofit.client.Response;

import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.api.model.ShopItemMessage;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.GameUtil;

public class ShopUtil {
    public final static String TAG = "ShopUtil";

    /**
     * Volatile so a cache written by a request on one thread is visible to readers on another; it
     * is null until a request succeeds or after clearShopItems.
     */
    public static volatile ShopItems shopItems = null;

    public static class ShopItems {
        public List<ShopItem> items;
        /**
         * Milliseconds since the epoch when the list arrived, set by the request methods.
         */
        public long creationTime;

        /**
         * Linear scan that returns the first item whose inAppId equals the argument, or null if
         * none does; items must be non-null.
         */
        public ShopItem getShopItem(String inAppId) {
            Iterator<ShopItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ShopItem item = iterator.next();
                if (item.inAppId.equals(inAppId)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Removes only the first matching item, changing the cached list in place. The break stops
         * the loop right after remove(i) shifts the later elements, and the call does nothing when
         * no item matches.
         */
        public void remove(String productId) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).inAppId.equals(productId)) {
                    items.remove(i);
                    break;
                }
            }
        }

        /**
         * Returns false for both a null list and an empty one, so callers can check before using
         * getItems or getShopItem.
         */
        public boolean hasItems() {
            return items != null && items.size() > 0;
        }

        public List<ShopItem> getItems() {
            return items;
        }
    }

    public static void clearShopItems() {
        shopItems = null;
    }

    public static ShopItems requestProducts() {
        try {
            RestClient restClient = new RestClient();
            final ShopItemMessage shopItemMessage = restClient.getApiService().getProducts(GameUtil.getGameID(),
                    GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(AppApplication.getAppContext()));
            // Only code 0 counts as success; any other code falls through to return null and
            // leaves the previous cache in place.
            if(shopItemMessage.code == 0) {
                ShopItems shopItems = new ShopItems();
                shopItems.items = shopItemMessage.data;
                shopItems.creationTime = System.currentTimeMillis();
                // The object is published only after items and creationTime are set, so readers of
                // the volatile field never see a half-built list.
                ShopUtil.shopItems = shopItems;
                return shopItems;
            }

        }catch (Exception e) {
            Log.e(TAG, "Error: requestProducts", e);
        }
        return null;
    }

    /**
     * Same flow as requestProducts but uses the Yandex products endpoint. It replaces the same
     * shared cache, so whichever request finishes last wins.
     */
    public static ShopItems requestYandexProducts() {
        try {
            RestClient restClient = new RestClient();
            final ShopItemMessage shopItemMessage = restClient.getApiService().getYandexProducts(GameUtil.getGameID(),
                    GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(AppApplication.getAppContext()));
            if(shopItemMessage.code == 0) {
                ShopItems shopItems = new ShopItems();
                shopItems.items = shopItemMessage.data;
                shopItems.creationTime = System.currentTimeMillis();
                ShopUtil.shopItems = shopItems;
                return shopItems;
            }

        }catch (Exception e) {
            Log.e(TAG, "Error: requestProducts", e);
        }
        return null;
    }

    /**
     * Returns true only for status 200 or 204. Any other status, or any exception, including one
     * from a null purchase, returns false.
     */
    public static boolean doPayPostRequest(Purchase data) {
        boolean success = false;
        try{
            RestClient restClient = new RestClient();
            String orderId = data.getOrderId();
            String body = data.getOriginalJson();
            String rsig = data.getSignature();
            Response response = restClient.getApiService().postPayment(GameUtil.getGameID(),
                    GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(AppApplication.getAppContext()),
                    orderId, body, rsig);
            if (response.getStatus() == 200 || response.getStatus() == 204) {
                success = true;
            }
        }catch (Exception e) {
            Log.i(TAG, "Error", e);
        }
        return success;
    }

    /**
     * Same fields and success rule as doPayPostRequest, posted to the Yandex payment endpoint.
     */
    public static boolean doYandexPayPostRequest(Purchase data) {
        boolean success = false;
        try{
            RestClient restClient = new RestClient();
            String orderId = data.getOrderId();
            String body = data.getOriginalJson();
            String rsig = data.getSignature();
            Response response = restClient.getApiService().postYandexPayment(GameUtil.getGameID(),
                    GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(AppApplication.getAppContext()),
                    orderId, body, rsig);
            if (response.getStatus() == 200 || response.getStatus() == 204) {
                success = true;
            }
        }catch (Exception e) {
            Log.i(TAG, "Error", e);
        }
        return success;
    }

    /**
     * Overload for the app's own Purchase type; it posts to the same endpoint as the OpenIAB
     * overload.
     */
    public static boolean doPayPostRequest(ru.lorvator.coreapp.util.Purchase data) {
        boolean success = false;
        try{
            RestClient restClient = new RestClient();
            String orderId = data.getOrderId();
            String body = data.getOriginalJson();
            String rsig = data.getSignature();
            Response response = restClient.getApiService().postPayment(GameUtil.getGameID(),
                    GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(AppApplication.getAppContext()),
                    orderId, body, rsig);
            if (response.getStatus() == 200 || response.getStatus() == 204) {
                success = true;
            }
        }catch (Exception e) {
            Log.i(TAG, "Error", e);
        }
        return success;
    }
}
