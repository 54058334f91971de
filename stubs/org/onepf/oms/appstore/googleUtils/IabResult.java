/*
 * Stand-in for OpenIAB's IabResult (org.onepf.oms.appstore.googleUtils): a store response code
 * (0 is success) and a message.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
