/*
 * Robolectric tests of the place detail screen against the stub backend. openPlaceDetail opens a
 * place through listTabDidSelectItem, as the list tabs do. awaitPlaceDetail waits for a new,
 * resumed DetailFragment whose progress bar is no longer visible, and shownText reads a TextView
 * from it. The tests cover what the screen shows for each of the three kinds, the dial and share
 * intents, opening nearby places, a retry after a failed load, loading again after the app comes
 * back, and Back while the nearby lists are still loading.
 */
package com.jason.traveltaiwan

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.DetailFragment
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import com.jason.traveltaiwan.model.ListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DetailTest : BackendTest() {

    @Test fun detailShowsThePlaceItsNearbyPlacesAndSharesAndDialsIt() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        val food = activity.openPlaceDetail(R.id.mainFoodFragment, 201)
        assertEquals(listOf("Yongkang Beef Noodles", "4.2", "02-2351-1051", "No. 17, Ln. 31, Sec. 2, Jinshan S. Rd., Da'an Dist., Taipei City", "Taiwanese, Noodles"),
            listOf(R.id.textViewName, R.id.textViewRating, R.id.textViewPhone, R.id.textViewAddress, R.id.textViewCategory).map { food.shownText(it) })
        // The three newest reviews, newest first.
        assertEquals(listOf("Came back for seconds.", "Long queue at lunch.", "Tender beef, rich broth.", "Mei Chen"),
            listOf(R.id.textViewReviewFirst, R.id.textViewReviewSecond, R.id.textViewReviewThird, R.id.textViewReviewerFirst).map { food.shownText(it) })
        // A restaurant's nearby lists: attractions on top, hotels below, nearest first (metres up to 1 km).
        assertEquals(listOf("Daan Forest Park", "Chiang Kai-shek Memorial Hall", "Longshan Temple", "661 m"),
            listOf(R.id.textViewMoreTopFirst, R.id.textViewMoreTopSecond, R.id.textViewMoreTopThird, R.id.textViewMoreTopDistanceFirst).map { food.shownText(it) })
        assertEquals(listOf("Zhongzheng Station Hotel", "Ximen Backpackers", "Tamsui Riverside B&B", "2.0 km"),
            listOf(R.id.textViewMoreBottomFirst, R.id.textViewMoreBottomSecond, R.id.textViewMoreBottomThird, R.id.textViewMoreBottomDistanceFirst).map { food.shownText(it) })

        // With no app to dial, the phone button starts nothing.
        food.view!!.findViewById<View>(R.id.buttonPhone).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Registers one fake activity for dialing tel: and one for sending text/plain.
        // CATEGORY_DEFAULT is added because implicit startActivity intents only resolve to
        // activities that declare it.
        val pm = shadowOf(activity.packageManager)
        listOf(IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") }, IntentFilter(Intent.ACTION_SEND, "text/plain")).forEachIndexed { i, filter ->
            val app = ComponentName("some.app$i", "some.app$i.Main")
            pm.addActivityIfNotPresent(app)
            pm.addIntentFilterForActivity(app, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        food.view!!.findViewById<View>(R.id.buttonPhone).performClick()
        // The dial intent carries the shown phone number as a tel: Uri.
        assertEquals("tel:02-2351-1051", shadowOf(activity).nextStartedActivity.dataString)
        food.view!!.findViewById<View>(R.id.buttonShare).performClick()
        // The shared text is the name, then the review count and rating, then the address exactly
        // as shown.
        assertEquals("Yongkang Beef Noodles\n3 reviews, rated 4.2\n" + food.shownText(R.id.textViewAddress),
            shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        // A nearby card opens that place as its own kind.
        food.view!!.findViewById<View>(R.id.cardViewTopFirst).performClick()
        assertEquals("Daan Forest Park", activity.awaitPlaceDetail(food).shownText(R.id.textViewName))
        // Back returns to the restaurant, so its second bottom card can be tapped.
        activity.onBackPressed()
        food.view!!.findViewById<View>(R.id.cardViewBottomSecond).performClick()
        assertEquals("Ximen Backpackers", activity.awaitPlaceDetail(food).shownText(R.id.textViewName))

        // The other two kinds call their own endpoints, with their own nearby lists.
        val spot = activity.openPlaceDetail(R.id.mainAttractionFragment, 101)
        assertEquals(listOf("Chiang Kai-shek Memorial Hall", "Yongkang Beef Noodles", "Zhongzheng Station Hotel"),
            listOf(R.id.textViewName, R.id.textViewMoreTopFirst, R.id.textViewMoreBottomFirst).map { spot.shownText(it) })
        val hotel = activity.openPlaceDetail(R.id.mainHotelFragment, 301)
        assertEquals(listOf("Zhongzheng Station Hotel", "Yongkang Beef Noodles", "Chiang Kai-shek Memorial Hall"),
            listOf(R.id.textViewName, R.id.textViewMoreTopFirst, R.id.textViewMoreBottomFirst).map { hotel.shownText(it) })
    }

    @Test fun failedDetailLoadShowsRetryAndRetryLoadsThePlace() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        // A socket that is opened and closed at once leaves a port with no listener, so a request
        // to it fails. The traveltaiwan.port property is set to that port.
        System.setProperty("traveltaiwan.port", ServerSocket(0).use { it.localPort }.toString())
        val before = activity.top()
        activity.listTabDidSelectItem(R.id.mainHotelFragment, ListItem(id = 301, coverPic = ""))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.alert_button_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Restoring the stub's port before tapping Retry lets the second request succeed.
        System.setProperty("traveltaiwan.port", backend.port().toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // before is passed so that only a DetailFragment newer than the earlier top fragment
        // counts.
        val hotel = activity.awaitPlaceDetail(before)
        assertEquals(listOf("Zhongzheng Station Hotel", "02-2311-0001", "Yongkang Beef Noodles", "Chiang Kai-shek Memorial Hall"),
            listOf(R.id.textViewName, R.id.textViewPhone, R.id.textViewMoreTopFirst, R.id.textViewMoreBottomFirst).map { hotel.shownText(it) })
    }

    @Test fun detailLeftWhileLoadingLoadsWhenTheAppComesBack() {
        val controller = startMain()
        val activity = controller.get()
        activity.await<HomeFragment>()
        // The socket stays open for the whole block but never accepts, so the request waits
        // instead of failing at once.
        ServerSocket(0).use { silent ->
            // The detail's first request goes to a server that never answers.
            System.setProperty("traveltaiwan.port", silent.localPort.toString())
            val before = activity.top()
            activity.listTabDidSelectItem(R.id.mainHotelFragment, ListItem(id = 301, coverPic = ""))
            waitUntil { (activity.top() as? DetailFragment)?.isResumed == true }
            // Another app covers this one, then the user comes back.
            controller.pause().stop()
            System.setProperty("traveltaiwan.port", backend.port().toString())
            // After stop and restart with the real port set, the screen must load the place again
            // and not keep waiting on the stalled request.
            controller.restart().resume()
            assertEquals("Zhongzheng Station Hotel", activity.awaitPlaceDetail(before).shownText(R.id.textViewName))
        }
    }

    @Test fun backWhileNearbyListsLoadReturnsToTheList() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        activity.findViewById<View>(R.id.mainHotelFragment).performClick()
        val list = activity.await<ListTabFragment>()
        list.listRowsLoaded()
        list.listRow(0).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // Ten-second limit for the busy-wait below.
        val end = System.currentTimeMillis() + 10_000
        // Runs the main thread one task at a time, only until the place's name shows.
        stepUntil { !(activity.top() as? DetailFragment)?.view?.findViewById<TextView>(R.id.textViewName)?.text.isNullOrEmpty() }
        // The first nearby answer reaches the main thread while the detail is still on screen.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        activity.onBackPressed()
        // Running the queued work after Back must leave the list on top, not the detail.
        looper.idle()
        assertSame(list, activity.top())
    }
}

/** Opens a place's detail as the list tabs do, and waits until it and its nearby lists have loaded. */
internal fun MainActivity.openPlaceDetail(kind: Int, id: Int): DetailFragment {
    // The current top fragment is remembered, so the wait only ends on a different fragment.
    val before = top()
    listTabDidSelectItem(kind, ListItem(id = id, coverPic = ""))
    return awaitPlaceDetail(before)
}

internal fun MainActivity.awaitPlaceDetail(before: Fragment?): DetailFragment {
    waitUntil { top() !== before && (top() as? DetailFragment)?.isResumed == true }
    // A hidden progress bar marks the detail and its nearby lists as loaded.
    return (top() as DetailFragment).also { d -> waitUntil { d.view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE } }
}

internal fun Fragment.shownText(id: Int) = view!!.findViewById<TextView>(id).text.toString()
