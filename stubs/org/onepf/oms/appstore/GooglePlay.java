/*
 * Stand-in for OpenIAB's GooglePlay store (com.google.play): billing through Google Play's
 * in-app billing service.
 */
package org.onepf.oms.appstore;

import android.content.Context;
import android.content.Intent;

import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.appstore.googleUtils.IabHelper;

/**
 * Unlike OpenIAB's GooglePlay, the constructor takes no public key for signature checks.
 */
public class GooglePlay implements Appstore {
    private final IabHelper billing;

    public GooglePlay(Context context) {
        billing = new IabHelper(context, new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"));
    }

    @Override
    public String getAppstoreName() {
        return "com.google.play";
    }

    @Override
    public AppstoreInAppBillingService getInAppBillingService() {
        return billing;
    }
}
