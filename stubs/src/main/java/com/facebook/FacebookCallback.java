/*
 * Stand-in for the Facebook Android SDK's FacebookCallback: the listener LoginManager reports a
 * login to (LoginActivity and ProfileFragment implement it for LoginResult).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
