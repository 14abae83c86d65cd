/*
 * Stand-in for the Facebook Android SDK's CallbackManager: the object an activity or fragment
 * creates with CallbackManager.Factory.create(), hands to LoginManager.registerCallback and
 * forwards onActivityResult to. The stand-in login never starts another activity, so no result
 * belongs to it and onActivityResult always answers false.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
