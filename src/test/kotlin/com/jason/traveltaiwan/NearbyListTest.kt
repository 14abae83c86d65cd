/*
 * Checks the two "more" buttons on a restaurant's detail. The test sets the device position, opens
 * the first row of the food tab, then taps each button in turn. Each tap must show a list with its
 * own title and its comma-joined row names, and that list's first row must open a detail of the
 * listed kind with that row's item id. Two Back presses at the end of each pass return to the
 * restaurant detail, so the next button can be tapped.
 */
package com.jason.traveltaiwan

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.fragment.DetailFragment
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class NearbyListTest : BackendTest() {

    /** Fix at Yongkang Beef Noodles (restaurant 201): its detail's "more" buttons list the other kinds. */
    @Test fun detailMoreListsTheOtherKindNearbyAndOpensItsDetail() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        fixLocationAt(activity, 25.0322, 121.5297)
        activity.findViewById<View>(R.id.mainFoodFragment).performClick()
        activity.await<ListTabFragment>().apply { listRowsLoaded(); listRow(0).performClick() }
        // The data class destructures in declaration order: button, title, names, kind.
        for ((more, title, names, kind) in listOf(
                Nearby(R.id.buttonMoreTop, "Restaurant: Nearby attractions", "Daan Forest Park,Chiang Kai-shek Memorial Hall,Longshan Temple", R.id.mainAttractionFragment),
                Nearby(R.id.buttonMoreBottom, "Restaurant: Nearby hotels", "Zhongzheng Station Hotel,Ximen Backpackers", R.id.mainHotelFragment))) {
            val detail = activity.await<DetailFragment>()
            // The button is tapped only after the detail's progress bar is gone, that is, once its
            // content has loaded.
            waitUntil { detail.view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
            detail.view!!.findViewById<View>(more).performClick()
            val list = activity.await<ListFragment>()
            assertEquals(title, activity.findViewById<TextView>(R.id.textViewTitle).text)
            assertEquals(names, list.listRowsLoaded())
            list.listRow(0).performClick()
            val opened = activity.awaitPlaceDetail(list)
            assertEquals(kind, opened.arguments!!.getInt("com.jason.traveltaiwan.SENDER"))
            assertEquals(list.items[0].id, opened.arguments!!.getInt(Intent.EXTRA_UID))
            // The first listed name is the text before the first comma, for example "Daan Forest
            // Park" on the attractions pass.
            waitUntil { opened.view!!.findViewById<TextView>(R.id.textViewName).text == names.substringBefore(",") }
            // The first Back leaves the opened detail for the list, which is awaited. The second
            // leaves the list for the restaurant detail, which the next pass awaits.
            activity.onBackPressed(); activity.await<ListFragment>()
            activity.onBackPressed()
        }
    }

    /**
     * names holds the row names joined by commas in list order, the same form listRowsLoaded
     * returns.
     */
    private data class Nearby(val button: Int, val title: String, val names: String, val kind: Int)
}

