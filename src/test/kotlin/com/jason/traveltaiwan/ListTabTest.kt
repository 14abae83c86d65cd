package com.jason.traveltaiwan

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.URL

/** Places near the Chiang Kai-shek Memorial Hall (spot 101), where the simulated fix is. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ListTabTest : BackendTest() {

    @Test fun homeListsEachKindFiltersPagesAndOpensDetails() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        fixLocationAt(activity, 25.0347, 121.5218)
        // kind (Home button) → title, category filter, rows within the default radius, detail endpoint
        for ((button, title, types, names, id) in listOf(
                Kind(R.id.mainFoodFragment, "Food", "Taiwanese,Noodles,Dessert,Snacks", "Yongkang Beef Noodles", 201),
                Kind(R.id.mainAttractionFragment, "Attractions", "Historic site,Park,Museum,Old street", "Chiang Kai-shek Memorial Hall,Daan Forest Park,Longshan Temple", 101),
                Kind(R.id.mainHotelFragment, "Hotels", "Hotel,Hostel,B&B", "Zhongzheng Station Hotel,Ximen Backpackers", 301))) {
            activity.findViewById<View>(button).performClick()
            val list = activity.await<ListTabFragment>()
            assertEquals(title, activity.findViewById<TextView>(R.id.textViewTitle).text)
            assertEquals(names, list.listRowsLoaded())
            list.tap(R.id.buttonCategory)
            assertEquals("All categories,$types", picker(R.id.picker).displayedValues.joinToString(","))
            popup().contentView.findViewById<View>(R.id.buttonCancel).performClick()
            list.listRow(0).performClick()
            val detail = activity.awaitPlaceDetail(list)
            assertEquals(button, detail.arguments!!.getInt("com.jason.traveltaiwan.SENDER"))
            assertEquals(id, detail.arguments!!.getInt(Intent.EXTRA_UID))
            waitUntil { detail.view!!.findViewById<TextView>(R.id.textViewName).text == names.substringBefore(",") }
            activity.onBackPressed(); activity.await<ListTabFragment>()
            activity.onBackPressed(); activity.await<HomeFragment>()
        }
        activity.findViewById<View>(R.id.mainAttractionFragment).performClick()
        val list = activity.await<ListTabFragment>()
        waitUntil { list.items.size == 3 }
        // distance 20 km, then order by rating, then category "Old street"
        choose(list, R.id.buttonDistance, left = 0, right = 2)
        assertEquals("20Km", list.view!!.findViewById<TextView>(R.id.buttonDistance).text)
        assertEquals("Chiang Kai-shek Memorial Hall,Daan Forest Park,Longshan Temple,Tamsui Old Street", list.listRowsLoaded())
        choose(list, R.id.buttonOrder, right = 1)
        assertEquals("Chiang Kai-shek Memorial Hall,Daan Forest Park,Tamsui Old Street,Longshan Temple", list.listRowsLoaded())
        choose(list, R.id.buttonCategory, right = 4)
        assertEquals("Tamsui Old Street", list.listRowsLoaded())
        choose(list, R.id.buttonCategory, right = 0)
        // city mode: Tainan City, then Tainan City's Anping District
        choose(list, R.id.buttonDistance, left = 3, right = 0)
        assertEquals("Tainan CityAll districts", list.view!!.findViewById<TextView>(R.id.buttonDistance).text)
        assertEquals("Chihkan Tower,Anping Old Fort", list.listRowsLoaded())
        choose(list, R.id.buttonDistance, left = 3, right = 2)
        assertEquals("Anping Old Fort", list.listRowsLoaded())
        // 20 more spots in Zhongzheng District (0.3 km away): 23 within 5 km, so page 2 brings 3 and ends the list
        repeat(20) { createSpot("New spot $it", city = 1, county = 1) }
        choose(list, R.id.buttonDistance, left = 0, right = 0)
        waitUntil { list.items.size == 20 }
        list.scrollListToEnd()
        waitUntil { list.listRecycler().adapter!!.itemCount == 23 }
        assertEquals("Longshan Temple", list.listRow(22).findViewById<TextView>(R.id.textViewName).text)
        // page 2 brought fewer than 20 rows: scrolling back up and down to the end requests no page 3
        list.listRecycler().scrollBy(0, -2000)
        list.scrollListToEnd()
        waitUntil { !list.isDownloading }
        assertEquals(3, list.page)
    }

    @Test fun aFilterPickedWhileTheNextPageLoadsListsThatFilterOnly() {
        repeat(20) { createSpot("New spot $it", city = 1, county = 1) }
        val activity = startMain().get()
        activity.await<HomeFragment>()
        fixLocationAt(activity, 25.0347, 121.5218)
        activity.findViewById<View>(R.id.mainAttractionFragment).performClick()
        val list = activity.await<ListTabFragment>()
        waitUntil { list.items.size == 20 }
        // Scrolls until page 2 is asked for; its answer comes in but is not handled before the pick.
        while (true) {
            list.listRecycler().scrollBy(0, 200)
            if (list.isDownloading) break
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(500)
        list.categoryDidSelect(list.categories.first { it.name == "Park" })
        waitUntil { list.view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
        assertEquals(listOf("Chiang Kai-shek Memorial Hall", "Daan Forest Park"), list.items.map { it.name })
        assertEquals(2, list.page)
    }

    private data class Kind(val button: Int, val title: String, val types: String, val names: String, val firstId: Int)
}

internal fun fixLocationAt(activity: MainActivity, lat: Double, lng: Double) {
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun android.support.v4.app.Fragment.listRecycler(): RecyclerView = view!!.findViewById(R.id.recyclerView)

/** The names the list's rows show once loading is done, scrolling down row by row. */
internal fun android.support.v4.app.Fragment.listRowsLoaded(): String {
    waitUntil { view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
    val rv = listRecycler()
    return (0 until rv.adapter!!.itemCount).joinToString(",") {
        listRow(it).findViewById<TextView>(R.id.textViewName).text
    }
}

/** Scrolls down as a finger would until the list's end. */
internal fun android.support.v4.app.Fragment.scrollListToEnd() {
    while (listRecycler().canScrollVertically(1)) { listRecycler().scrollBy(0, 200); shadowOf(Looper.getMainLooper()).idle() }
}

/** Scrolls to row [position] and gives its view. */
internal fun android.support.v4.app.Fragment.listRow(position: Int): View {
    listRecycler().scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    return listRecycler().findViewHolderForAdapterPosition(position)!!.itemView
}

private fun ListTabFragment.tap(button: Int) = view!!.findViewById<View>(button).performClick()

private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

private fun picker(id: Int) = popup().contentView.findViewById<NumberPicker>(id)

/** Opens a filter's popup, turns its wheels as a user would and submits. */
private fun choose(list: ListTabFragment, button: Int, left: Int? = null, right: Int) {
    list.listRowsLoaded()
    list.tap(button)
    left?.let { turnWheel(picker(R.id.leftPicker), it) }
    turnWheel(picker(if (left == null) R.id.picker else R.id.rightPicker), right)
    popup().contentView.findViewById<View>(R.id.buttonSubmit).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** What a fling on the wheel does: set the value and tell the listener. */
internal fun turnWheel(picker: NumberPicker, value: Int) =
    ReflectionHelpers.callInstanceMethod<Unit>(NumberPicker::class.java, picker, "setValueInternal", ClassParameter.from(Int::class.java, value), ClassParameter.from(Boolean::class.java, true))

/** Creates a spot through the stub backend's create endpoint; it stands at its county's centre. */
private fun BackendTest.createSpot(name: String, city: Int, county: Int) =
    (URL("http://127.0.0.1:${backend.port()}/v1/spot/create_spot?name=${name.replace(" ", "+")}&city_id=$city&county_id=$county").openConnection() as java.net.HttpURLConnection)
        .apply { requestMethod = "POST" }.inputStream.close()
