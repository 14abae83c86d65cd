/*
 * Stand-in for the Facebook Android SDK's LoginManager. Logging in shows no Facebook screen: it
 * succeeds at once, on the main thread, for a local identity whose id is the JVM system property
 * facebook.id (default "10001"). The callback that gets onSuccess is the one registered for the
 * caller: the registration whose callback is the calling activity or fragment itself, else the
 * most recent registration still alive. No session is stored (the app never asks for the current
 * token), so logOut() has nothing to clear.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LoginManager {

    private static LoginManager instance;

    // Weak, so a finished activity's manager (which holds its callback) can be collected.
    private final List<WeakReference<CallbackManagerImpl>> managers = new ArrayList<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl))
            throw new IllegalArgumentException("Unexpected CallbackManager, please use the provided Factory.");
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.setLoginCallback(callback);
        for (WeakReference<CallbackManagerImpl> reference : managers)
            if (reference.get() == manager) return;
        managers.add(new WeakReference<>(manager));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity);
    }

    public void logInWithReadPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        logIn(fragment);
    }

    public void logOut() {
    }

    private void logIn(Object caller) {
        final FacebookCallback<LoginResult> callback = callbackFor(caller);
        if (callback == null) return;
        final AccessToken token = new AccessToken(System.getProperty("facebook.id", "10001"));
        Runnable success = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new LoginResult(token));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) success.run();
        else new Handler(Looper.getMainLooper()).post(success);
    }

    @SuppressWarnings("unchecked")
    private synchronized FacebookCallback<LoginResult> callbackFor(Object caller) {
        FacebookCallback<?> latest = null;
        for (int i = managers.size() - 1; i >= 0; i--) {
            CallbackManagerImpl manager = managers.get(i).get();
            if (manager == null) {
                managers.remove(i);
                continue;
            }
            FacebookCallback<?> callback = manager.getLoginCallback();
            if (callback == null) continue;
            if (callback == caller) return (FacebookCallback<LoginResult>) callback;
            if (latest == null) latest = callback;
        }
        return (FacebookCallback<LoginResult>) latest;
    }
}
