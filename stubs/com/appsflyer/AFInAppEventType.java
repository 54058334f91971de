/*
 * Stand-in for the AppsFlyer SDK's event names, with the value PlayphoneShopHelper writes.
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
