package com.android.vending.billing;

/** Stand-in for the in-app billing helper's result: in-process replacement used by this app's build and tests. 0 = success. */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * Stores the message as given; the library appends a response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
