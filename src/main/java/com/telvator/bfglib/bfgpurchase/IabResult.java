package com.telvator.bfglib.bfgpurchase;

/**
 * The outcome of an in-app billing operation: a response code (IabHelper.BILLING_RESPONSE_* or
 * IabHelper.IABHELPER_*) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the text: "User canceled." with -1005 gives "User canceled.
        // (response: -1005)".
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only a 0 response is success; every IABHELPER_* code counts as failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
