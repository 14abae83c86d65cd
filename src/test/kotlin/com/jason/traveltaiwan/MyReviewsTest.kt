/*
 * Checks the signed-in user's review screen, opened by tapping the Profile tab's review count. In
 * the first test, each of its three tabs lists the seeded reviews of one kind, and the first row
 * opens that place's detail with the matching kind and id. In the second test, a tab is picked
 * before the first tab's answer is handled: stepUntil drives the main looper one task at a time,
 * so the selection lands between tasks. Both tests go through openProfile, because the profile
 * ignores taps while its progress bar shows.
 */
package com.jason.traveltaiwan

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.fragment.ReviewTabFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // tall enough for every row of a tab
class MyReviewsTest : BackendTest() {

    @Test fun eachTabListsTheUsersReviewsOfItsKindAndOpensThatPlacesDetail() {
        PlaceSteps.signIn()
        val activity = startMain().get()
        activity.openProfile().findViewById<View>(R.id.linearLayoutReviewCount).performClick()

        // Seed user 1's reviews per tab (food, attraction, hotel): place names, their ids, the kind.
        val tabs = listOf(
            mapOf("Yongkang Beef Noodles" to 201, "Anping Shrimp Rolls" to 204) to R.id.mainFoodFragment,
            mapOf("Chiang Kai-shek Memorial Hall" to 101, "Tamsui Old Street" to 104, "Anping Old Fort" to 105) to R.id.mainAttractionFragment,
            mapOf("Zhongzheng Station Hotel" to 301, "Tamsui Riverside B&B" to 303, "Anping Harbour Hotel" to 305) to R.id.mainHotelFragment)
        val count = 3 // three reviews of each kind (two of them of the same restaurant)
        // The index doubles as the tab position, so the list order must stay food, attraction,
        // hotel, which is tabs 0, 1 and 2.
        tabs.forEachIndexed { index, (places, kind) ->
            val v = activity.await<ReviewTabFragment>().view!!
            v.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
            val list = v.findViewById<RecyclerView>(R.id.recyclerView)
            // The adapter can report three items before any rows are laid out, so the child count
            // is also awaited; only then does getChildAt return a row.
            waitUntil { list.adapter!!.itemCount == count && list.childCount == count }
            val names = (0 until count).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewName).text.toString() }
            // The rows are compared as sets. The food tab shows three rows but only two distinct
            // names, because two reviews are of one restaurant, so the name set matches the map's
            // two keys.
            assertEquals(places.keys, names.toSet())

            list.getChildAt(0).performClick()
            val detail = activity.awaitPlaceDetail(null)
            assertEquals(kind, detail.arguments!!.getInt("com.jason.traveltaiwan.SENDER"))
            // The expected id is looked up by the first row's name, so the test does not depend on
            // the order the rows come in.
            assertEquals(places[names[0]], detail.arguments!!.getInt(Intent.EXTRA_UID))
            waitUntil { detail.view!!.findViewById<TextView>(R.id.textViewName).text == names[0] }
            activity.onBackPressed()
        }
    }

    @Test fun aTabPickedWhileAnotherLoadsListsItsOwnReviews() {
        PlaceSteps.signIn()
        val activity = startMain().get()
        activity.openProfile().findViewById<View>(R.id.linearLayoutReviewCount).performClick()
        // Picks the hotel tab before the food tab's answer is handled.
        stepUntil { (activity.top() as? ReviewTabFragment)?.isResumed == true }
        val v = activity.top()!!.view!!
        v.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        val list = v.findViewById<RecyclerView>(R.id.recyclerView)
        // Three rows holding exactly the hotel names show that the late food answer did not
        // replace the hotel list.
        waitUntil { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        assertEquals(setOf("Zhongzheng Station Hotel", "Tamsui Riverside B&B", "Anping Harbour Hotel"),
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewName).text.toString() }.toSet())
    }
}
