/*
 * Stand-in for the Facebook Android SDK's GraphResponse: the second argument of
 * GraphRequest.GraphJSONObjectCallback.onCompleted. getError() is null when the request succeeded.
 */
package com.facebook;

public final class GraphResponse {

    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
