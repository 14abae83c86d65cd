/*
 * Stand-in for the Facebook Android SDK's AccessToken: the token LoginResult carries and
 * GraphRequest.newMeRequest takes. Here it only names the signed-in local identity by its user id.
 */
package com.facebook;

public final class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
