/*
 * Stand-in for OpenIAB's AppstoreInAppBillingService: the billing operations of one store.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;

public interface AppstoreInAppBillingService {
    void startSetup(IabHelper.OnIabSetupFinishedListener listener);

    void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * OpenIAB's interface queries inventory synchronously and returns it, where this stub takes a
     * listener.
     */
    void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener);

    void consumeAsync(List<Purchase> purchases, IabHelper.OnConsumeMultiFinishedListener listener);

    void dispose();
}
