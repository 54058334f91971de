/*
 * Stand-in for OpenIAB's SkuManager: the app's skus mapped to each store's own skus.
 */
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();
    private final Map<String, String> storeSkus = new HashMap<String, String>();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
        storeSkus.put(storeName + '/' + sku, storeSku);
        return this;
    }

    /** The store's sku for the app's sku, or null when none is mapped. */
    public synchronized String getSku(String sku, String storeName) {
        return storeSkus.get(storeName + '/' + sku);
    }
}
