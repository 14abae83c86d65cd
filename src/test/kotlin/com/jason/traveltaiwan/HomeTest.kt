/*
 * Tests the Home screen against the stub backend. The highlight pager must hold one page per
 * seeded highlight message, and tapping a page must start an activity with that message's link. A
 * backend that cannot be reached must raise a retry dialog, which loads the highlights once the
 * traveltaiwan.port property points back at the backend. The Home buttons must each open their own
 * screen.
 */
package com.jason.traveltaiwan

import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.CollectionTabFragment
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest : BackendTest() {

    /**
     * Reads the highlights straight from the backend, so page counts are compared with seeded data
     * rather than with a fixed number.
     */
    private fun seeded() = JSONArray(URL("http://127.0.0.1:${backend.port()}/v1/message/highlight_messages").readText())

    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.viewPager)

    private fun MainActivity.loadedHome(): HomeFragment =
        await<HomeFragment>().also { waitUntil { pager().adapter!!.count > 0 } }

    @Test fun homeShowsHighlightsAndOpensTappedLink() {
        val activity = startMain().get()
        activity.loadedHome()
        val seeded = seeded()
        assertEquals(seeded.length(), activity.pager().adapter!!.count)
        // Passing false jumps straight to page 1 without a smooth scroll.
        val pager = activity.pager().apply { setCurrentItem(1, false) }
        // The shown page is the child whose left edge equals the pager's scrollX; child index need
        // not match page index, so the page is found by position.
        waitUntil { (0 until pager.childCount).any { pager.getChildAt(it).left == pager.scrollX } }
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
        page.performClick()
        // The started activity's data must be the link_url of highlight 1, the page that was
        // tapped.
        assertEquals(seeded.getJSONObject(1).getString("link_url"), shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test fun unreachableBackendShowsRetryAndRetryLoads() {
        // ServerSocket(0) takes a free port and use{} closes it at once, so nothing listens there
        // and the first load fails.
        System.setProperty("traveltaiwan.port", ServerSocket(0).use { it.localPort }.toString())
        val activity = startMain().get()
        activity.await<HomeFragment>()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.alert_button_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Points the app back at the live backend before retry is tapped.
        System.setProperty("traveltaiwan.port", backend.port().toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.loadedHome()
        assertEquals(seeded().length(), activity.pager().adapter!!.count)
    }

    @Test fun homeButtonsOpenTheirScreens() {
        val activity = startMain().get()
        activity.loadedHome()
        fun tap(id: Int) = activity.findViewById<View>(id).performClick()
        tap(R.id.buttonReview)
        activity.await<SearchFragment>()
        activity.onBackPressed()
        activity.loadedHome()
        tap(R.id.buttonCollection)
        activity.await<CollectionTabFragment>()
        // Each id here serves both as the Home button and as the SENDER argument the list fragment
        // receives.
        for (kind in listOf(R.id.mainFoodFragment, R.id.mainAttractionFragment, R.id.mainHotelFragment)) {
            activity.onBackPressed()
            activity.loadedHome()
            tap(kind)
            val list = activity.await<ListTabFragment>()
            assertEquals(kind, list.arguments!!.getInt("com.jason.traveltaiwan.SENDER"))
            // its list request is let finish: a Back while it is in flight crashes ListTabFragment
            waitUntil { list.view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
        }
    }
}
