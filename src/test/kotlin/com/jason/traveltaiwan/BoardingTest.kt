/*
 * Robolectric test of the onboarding pager. It checks that the button shown on the last page
 * stores the relaunch preference, starts MainActivity and finishes the boarding screen.
 */
package com.jason.traveltaiwan

import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.view.View
import com.jason.traveltaiwan.activity.BoardingActivity
import com.jason.traveltaiwan.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardingTest {

    @Test fun lastPageButtonStoresRelaunchAndOpensMain() {
        val activity = Robolectric.buildActivity(BoardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        // The first page has no button; one is only found after the pager moves to the last of its
        // three pages.
        assertNull(activity.findViewById<View>(R.id.button))
        pager.currentItem = 2
        // Idling the main looper lets the page change and the last page's view be built before the
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.button).performClick()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Constant.Preference.RELAUNCH, false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
