package ru.lorvator.coreapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the original JSON and its signature, which are sent to
 * the game's server unchanged.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
