/*
 * Stand-in for the Facebook Android SDK's FacebookRequestError: what GraphResponse.getError()
 * returns when a Graph request fails; the app shows getErrorMessage() in an alert.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
