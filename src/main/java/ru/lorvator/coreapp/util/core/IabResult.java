package ru.lorvator.coreapp.util.core;

import ru.lorvator.coreapp.util.IabHelper;

/**
 * Outcome of a billing operation: the store's response code (0 is success) and a message.
 */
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
