/*
 * Stand-in for OpenIAB's OpenAppstore: a store app that serves the open billing service under its
 * own package, such as the Yandex store (com.yandex.store).
 */
package org.onepf.oms.appstore;

import android.content.Context;
import android.content.Intent;

import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.appstore.googleUtils.IabHelper;

public class OpenAppstore implements Appstore {
    private final String name;
    private final IabHelper billing;

    public OpenAppstore(Context context, String name) {
        this.name = name;
        billing = new IabHelper(context, new Intent("org.onepf.oms.billing.BIND").setPackage(name));
    }

    @Override
    public String getAppstoreName() {
        return name;
    }

    @Override
    public AppstoreInAppBillingService getInAppBillingService() {
        return billing;
    }
}
