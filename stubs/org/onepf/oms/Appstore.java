/*
 * Stand-in for OpenIAB's Appstore: a store by name with its billing service.
 */
package org.onepf.oms;

public interface Appstore {
    String getAppstoreName();

    AppstoreInAppBillingService getInAppBillingService();
}
