/*
 * Checks LaunchActivity's routing: it finishes itself in both cases and starts BoardingActivity
 * until the RELAUNCH preference is true, then MainActivity.
 */
package com.jason.traveltaiwan

import android.preference.PreferenceManager
import com.jason.traveltaiwan.activity.BoardingActivity
import com.jason.traveltaiwan.activity.LaunchActivity
import com.jason.traveltaiwan.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun launchedActivity(): String? {
        // setup() runs the whole create, start and resume sequence, so the routing decision has
        // already happened.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(true, activity.isFinishing)
        // Gives null if the started intent carries no component.
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test fun firstLaunchOpensBoardingThenMainOnceRelaunchIsStored() {
        assertEquals(BoardingActivity::class.java.name, launchedActivity())
        // commit() stores the flag synchronously, before the second launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Constant.Preference.RELAUNCH, true).commit()
        assertEquals(MainActivity::class.java.name, launchedActivity())
    }
}
