package ru.lorvator.coreapp.util;

import android.content.Context;
import android.content.Intent;

/**
 * The in-app billing helper bound to Playphone's billing service instead of Google Play's.
 */
public class PlayphoneIabHelper extends IabHelper {

    public PlayphoneIabHelper(Context context, String base64PublicKey) {
        super(context, base64PublicKey);
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent("com.playphone.psgn.billing.InAppBillingService.BIND").setPackage("com.playphone.psgn");
    }
}
