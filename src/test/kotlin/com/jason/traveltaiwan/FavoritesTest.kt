/*
 * Tests favourites end to end. The detail screen's favorite menu item adds or removes a place in a
 * JSON list stored in SharedPreferences, under one key per kind, and both the Collection tabs and
 * the Profile rows read those lists back. The first test walks food, attraction and hotel through
 * saving, listing, opening the right detail and unsaving. The second test rewrites a stored list
 * while a list is on screen and expects the shown row to disappear. The file-level row() helper
 * advances the main looper until a RecyclerView row exists.
 */
package com.jason.traveltaiwan

import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.jason.traveltaiwan.fragment.CollectionFragment
import com.jason.traveltaiwan.fragment.CollectionTabFragment
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FavoritesTest : BackendTest() {

    // In the order of the Collection tabs (food, attraction, hotel) and with the Profile row of each kind.
    private val kinds = listOf(
        Triple(R.id.mainFoodFragment, 201, "Yongkang Beef Noodles") to Pair(Constant.Preference.FAVORITE_FOOD, R.id.linearLayoutFoodCollection),
        Triple(R.id.mainAttractionFragment, 101, "Chiang Kai-shek Memorial Hall") to Pair(Constant.Preference.FAVORITE_ATTRACTION, R.id.linearLayoutAttractionCollection),
        Triple(R.id.mainHotelFragment, 301, "Zhongzheng Station Hotel") to Pair(Constant.Preference.FAVORITE_HOTEL, R.id.linearLayoutHotelCollection))

    /**
     * Gives the raw JSON text stored under a favourites key, or null if the key was never written.
     */
    private fun favorites(key: String) =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null)

    @Test fun favoriteMenuSavesThePlaceWhichCollectionsListAndOpenAsItsKind() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        // place holds the Home button id, place id and name; saved holds the preference key and
        // the Profile row for that kind.
        for ((place, saved) in kinds) {
            // Opens the detail through the kind's Home button and place id; the favorite item
            // toggles the place into the list.
            activity.openPlaceDetail(place.first, place.second).onOptionsItemSelected(RoboMenuItem(R.id.menu_favorite))
            // Only a substring is matched, which requires the stored entry to write id directly
            // before name and in that order.
            assertEquals(true, favorites(saved.first)!!.contains("\"id\":${place.second},\"name\":\"${place.third}\""))
            // Back returns to Home before the next kind is opened.
            activity.onBackPressed()
        }

        // Home → Collection: each tab lists its kind's favourite, and a tap opens the right detail.
        activity.await<HomeFragment>().view!!.findViewById<View>(R.id.buttonCollection).performClick()
        // index selects the tab, so this loop depends on kinds being listed in tab order.
        kinds.forEachIndexed { index, (place, _) ->
            val tabs = activity.await<CollectionTabFragment>()
            tabs.view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
            // row(0) waits for layout, since each tab now lists just the one saved place.
            tabs.view!!.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick()
            // The detail opened from the tabs must show the saved place's name.
            assertEquals(place.third, activity.awaitPlaceDetail(tabs).shownText(R.id.textViewName))
            activity.onBackPressed()
        }

        // Profile → a favourites row → that kind's CollectionFragment → its detail.
        activity.tabHost().currentTab = 1
        // Each count reads 1 because exactly one place of each kind was saved above.
        assertEquals(listOf("1 saved restaurants", "1 saved attractions", "1 saved hotels"), listOf(R.id.textViewFoodCount, R.id.textViewAttractionCount, R.id.textViewHotelCount)
            .map { activity.await<ProfileFragment>().shownText(it) })
        for ((place, saved) in kinds) {
            val profile = activity.await<ProfileFragment>()
            profile.view!!.findViewById<View>(saved.second).performClick()
            val list = activity.await<CollectionFragment>()
            (list.view as RecyclerView).row(0).performClick()
            assertEquals(place.third, activity.awaitPlaceDetail(list).shownText(R.id.textViewName))
            activity.onBackPressed()
            // The second Back leaves the CollectionFragment, so the next pass starts again from
            // Profile.
            activity.onBackPressed()
        }

        // A second tap on the menu takes the place out again.
        activity.openPlaceDetail(R.id.mainFoodFragment, 201).onOptionsItemSelected(RoboMenuItem(R.id.menu_favorite))
        // The second toggle leaves an empty JSON array under the key rather than removing it.
        assertEquals("[]", favorites(Constant.Preference.FAVORITE_FOOD))
    }

    @Test fun shownFavouriteListsDropAPlaceTakenOutMeanwhile() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // One food favourite in the JSON shape the app stores, with id 201 matching the seeded
        // place.
        val saved = """[{"id":201,"name":"Yongkang Beef Noodles","image":"","rating":"4.2","reviewCount":3,"address":""}]"""
        fun takenOutWhileShown(list: RecyclerView) {
            // Waits until the row is actually shown before the stored list is changed under it.
            list.row(0)
            // commit() writes synchronously, so the empty list is stored before polling begins.
            prefs.edit().putString(Constant.Preference.FAVORITE_FOOD, "[]").commit()
            // Each poll moves the looper 20 ms ahead so the list can react, until it shows no
            // rows.
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.childCount == 0 }
            // Restores the favourite so the next screen opened still has a row to drop.
            prefs.edit().putString(Constant.Preference.FAVORITE_FOOD, saved).commit()
        }
        // Stored before the activity starts, so both lists have a row when first shown.
        prefs.edit().putString(Constant.Preference.FAVORITE_FOOD, saved).commit()
        val activity = startMain().get()
        // Home → Collection (food tab), then Profile → the food favourites.
        activity.await<HomeFragment>().view!!.findViewById<View>(R.id.buttonCollection).performClick()
        takenOutWhileShown(activity.await<CollectionTabFragment>().view!!.findViewById(R.id.recyclerView))
        activity.tabHost().currentTab = 1
        // The food row on Profile opens the CollectionFragment for food only.
        activity.await<ProfileFragment>().view!!.findViewById<View>(R.id.linearLayoutFoodCollection).performClick()
        takenOutWhileShown(activity.await<CollectionFragment>().view as RecyclerView)
    }
}

/** The row at [position] once the list has been laid out (layout passes run on the looper's clock). */
private fun RecyclerView.row(position: Int): View {
    // idleFor advances the main looper's clock 20 ms per poll so pending layout passes run; the
    // holder is looked up again afterwards so the returned view is the current one.
    waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}
