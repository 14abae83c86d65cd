/*
 * Stand-in for the Facebook Android SDK's CallbackManagerImpl: what CallbackManager.Factory.create()
 * returns. It holds the login callback that LoginManager.registerCallback attached to it, so the
 * callback lives exactly as long as the activity or fragment that owns the manager.
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public final class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<?> loginCallback;

    public FacebookCallback<?> getLoginCallback() {
        return loginCallback;
    }

    public void setLoginCallback(FacebookCallback<?> callback) {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // No Facebook activity is ever started, so no result is ours.
        return false;
    }
}
