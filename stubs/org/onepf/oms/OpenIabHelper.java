/*
 * Stand-in for OpenIAB's OpenIabHelper: chooses the store from the options (a preferred store
 * first, then the available ones) and runs billing through that store's service. The chosen
 * store is kept in the field "appstore".
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.OpenAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
    private final Context context;
    private final Options options;
    private Appstore appstore;

    public OpenIabHelper(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        List<String> names = new ArrayList<String>(options.preferredStoreNames);
        names.addAll(options.availableStoreNames);
        for (String name : names) {
            // A store is chosen by its name alone. OpenIAB first checks that a store is installed
            // and offers billing before choosing it.
            if (options.availableStoreNames.contains(name)) {
                appstore = "com.google.play".equals(name) ? new GooglePlay(context) : new OpenAppstore(context, name);
                appstore.getInAppBillingService().startSetup(listener);
                return;
            }
        }
        listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store"));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener) {
        // If no store has been chosen, appstore is null here. OpenIAB instead checks that setup is
        // done before it launches a purchase.
        String storeSku = SkuManager.getInstance().getSku(sku, appstore.getAppstoreName());
        appstore.getInAppBillingService().launchPurchaseFlow(activity, storeSku != null ? storeSku : sku, requestCode, listener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return appstore != null && appstore.getInAppBillingService().handleActivityResult(requestCode, resultCode, data);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener) {
        // The SKU-details flag and the extra SKUs are ignored here, where OpenIAB passes them on
        // to the store's query.
        appstore.getInAppBillingService().queryInventoryAsync(listener);
    }

    public void consumeAsync(Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, IabHelper.OnConsumeMultiFinishedListener listener) {
        appstore.getInAppBillingService().consumeAsync(purchases, listener);
    }

    public void dispose() {
        if (appstore != null) {
            appstore.getInAppBillingService().dispose();
        }
    }

    public static class Options {
        final List<String> availableStoreNames = new ArrayList<String>();
        final List<String> preferredStoreNames = new ArrayList<String>();

        public static class Builder {
            private final Options options = new Options();

            public Builder addAvailableStoreNames(String... names) {
                Collections.addAll(options.availableStoreNames, names);
                return this;
            }

            public Builder addPreferredStoreName(String... names) {
                Collections.addAll(options.preferredStoreNames, names);
                return this;
            }

            /** Stores are searched among the given names only, whatever the strategy. */
            public Builder setStoreSearchStrategy(int strategy) {
                return this;
            }

            /** Purchase signatures are checked by the game's server, not here. */
            public Builder addStoreKey(String storeName, String publicKey) {
                return this;
            }

            public Options build() {
                return options;
            }
        }
    }
}
