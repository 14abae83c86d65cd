/*
 * Stand-in for the Facebook Android SDK's LoginResult: what FacebookCallback.onSuccess receives
 * after a login; the app reads getAccessToken().
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
