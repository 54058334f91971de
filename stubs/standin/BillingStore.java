/*
 * Stand-in for the store apps' billing service (Google Play, the Yandex store and Playphone's
 * billing): one in-app billing v3 binder over a small product list that it ships. Sku details
 * come from that list, owned purchases can be listed and consumed, and a buy request is answered
 * unpaid. The start runner and the tests bind it for each store's billing intent, as the store
 * app would be on a device.
 */
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The store's products: id, price text, price in micros, currency. */
    private static final Object[][] PRODUCTS = {
            {"gold_100", "USD 0.99", 990000L, "USD"},
            {"gold_100_bonus", "USD 0.99", 990000L, "USD"},
            {"gold_550", "USD 4.99", 4990000L, "USD"},
            {"gold_1200", "USD 9.99", 9990000L, "USD"},
            {"gold_2500", "USD 19.99", 19990000L, "USD"},
    };

    /** Owned purchases by sku, as the purchase JSON the store signed. */
    protected final Map<String, String> owned = new LinkedHashMap<String, String>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> requested = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (requested == null) {
            result.putInt("RESPONSE_CODE", RESULT_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (Object[] product : PRODUCTS) {
            if (requested.contains(product[0])) {
                try {
                    details.add(new JSONObject().put("productId", product[0]).put("type", type)
                            .put("price", product[1]).put("price_amount_micros", product[2])
                            .put("price_currency_code", product[3]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** No payment can be made here: every buy request is answered unpaid. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        int response = owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ERROR;
        result.putInt("RESPONSE_CODE", isListed(sku) ? response : RESULT_ITEM_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException ignored) {
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static boolean isListed(String sku) {
        for (Object[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
