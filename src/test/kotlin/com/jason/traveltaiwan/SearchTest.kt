/*
 * Checks the search screen opened from Home's review button. With a simulated GPS position, it
 * lists three sections (restaurants, attractions, hotels), each a header with its count followed
 * by place names. A query narrows every section, and each place row opens a detail of its own
 * kind. row() and rows() scroll each position into view and force a layout pass, so rows below the
 * screen can be read.
 */
package com.jason.traveltaiwan

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import com.jason.traveltaiwan.utility.getViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest : BackendTest() {

    @Test fun nearbySectionsNarrowByNameAndEachRowOpensItsKindsDetail() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        // The position must reach MainActivity's view model before search opens, which the next
        // line waits for.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.0336; longitude = 121.5655 })
        waitUntil { activity.getViewModel(MainActivity.ViewModel::class.java).location.value != null }
        activity.findViewById<View>(R.id.buttonReview).performClick()
        val search = activity.await<SearchFragment>()
        // 19 rows are three headers plus 5 restaurants, 6 attractions and 5 hotels. The headers
        // sit at 0, 6 and 13: restaurants fill 1–5, attractions 7–12 and hotels 14–18.
        waitUntil { search.rows().size == 19 }
        val nearby = search.rows()
        assertEquals(listOf("Restaurants (5)", "Xinyi Dumpling House"), nearby.subList(0, 2))
        assertEquals(listOf("Attractions (6)", "Daan Forest Park"), nearby.subList(6, 8))
        assertEquals(listOf("Hotels (5)", "Zhongzheng Station Hotel"), nearby.subList(13, 15))

        // The query is submitted, and the lower-case "anping" matches the capitalised names
        // asserted below.
        search.view!!.findViewById<SearchView>(R.id.searchView).setQuery("anping", true)
        // 6 rows are three headers with one place each, which puts the places at 1, 3 and 5.
        waitUntil { search.rows().size == 6 }
        assertEquals(listOf("Restaurants (1)", "Anping Shrimp Rolls", "Attractions (1)", "Anping Old Fort", "Hotels (1)", "Anping Harbour Hotel"), search.rows())

        for ((position, kind) in listOf(1 to R.id.mainFoodFragment, 3 to R.id.mainAttractionFragment, 5 to R.id.mainHotelFragment)) {
            // The name is read before the tap, while the search list is still shown.
            val name = search.rows()[position]
            search.row(position).performClick()
            val detail = activity.awaitPlaceDetail(search)
            assertEquals(kind, detail.arguments!!.getInt("com.jason.traveltaiwan.SENDER"))
            waitUntil { detail.view!!.findViewById<TextView>(R.id.textViewName).text.toString() == name }
            activity.onBackPressed()
            activity.await<SearchFragment>()
            // The view comes back from the back stack: let its frames run until the list is laid out again.
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); search.view!!.findViewById<View>(R.id.recyclerView).height > 0 }
        }
    }

    /** The row view at [position], scrolled into view as the user would. */
    private fun SearchFragment.row(position: Int): View {
        val list = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position)
        // Measuring at the list's current exact size and laying it out at its own bounds makes it
        // lay out the scrolled-to position now, instead of on a later frame. Without this, the
        // view holder lookup below returns null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Each row's text as shown: a section header's title or a place's name. */
    private fun SearchFragment.rows(): List<String> =
        (0 until (view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0)).map {
            // Section headers are themselves TextViews, while place rows hold their name in
            // textViewName.
            row(it).let { v -> (v as? TextView ?: v.findViewById(R.id.textViewName)).text.toString() }
        }
}
