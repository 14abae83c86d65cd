package com.jason.traveltaiwan

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ReviewListFragment
import com.jason.traveltaiwan.view.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReviewListTest : BackendTest() {

    @Test fun moreReviewsListsThatKindsReviewsPagedAndResorted() {
        // 21 more reviews of the restaurant make 24: a full page of 20 and a second one of 4.
        repeat(21) {
            URL("http://127.0.0.1:${backend.port()}/v2/review/post_restaurant_review?restaurant_id=201&rating=4&text=Posted&fb_id=1002").readText()
        }
        val activity = startMain().get()
        activity.await<HomeFragment>()
        val reviews = activity.openReviews(R.id.mainFoodFragment, 201)
        val list = reviews.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(20, list.adapter!!.itemCount)
        assertEquals("Posted", list.text(0))

        // Scrolling to the end of the page loads the next one, the oldest review last.
        waitUntil { list.scrollBy(0, list.height / 2); settle(); list.adapter!!.itemCount == 24 }
        list.scrollToPosition(23)
        assertEquals("Tender beef, rich broth.", list.text(23))

        // Sort: lowest rating first, from page 1 again.
        reviews.sortLowestRatingFirst()
        assertEquals(listOf("Long queue at lunch.", "Posted"), listOf(list.text(0), list.text(1)))

        // The other kinds ask for their own reviews.
        activity.onBackPressed()
        assertEquals("Big open square, little shade.", activity.openReviews(R.id.mainAttractionFragment, 101).view!!.findViewById<RecyclerView>(R.id.recyclerView).text(0))
        activity.onBackPressed()
        assertEquals("Quiet rooms.", activity.openReviews(R.id.mainHotelFragment, 305).view!!.findViewById<RecyclerView>(R.id.recyclerView).text(0))
    }

    @Test fun anOrderPickedWhileTheFirstPageLoadsListsInThatOrder() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        activity.openPlaceDetail(R.id.mainFoodFragment, 201).view!!.findViewById<View>(R.id.buttonMoreReview).performClick()
        // Picks the order before the first page's answer is handled.
        stepUntil { (activity.top() as? ReviewListFragment)?.isResumed == true }
        val reviews = activity.top() as ReviewListFragment
        reviews.sortLowestRatingFirst()
        val list = reviews.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Long queue at lunch.", list.text(0))
    }
}

/** Picks "lowest rating first" in the order window and waits for the list's first page. */
private fun ReviewListFragment.sortLowestRatingFirst() {
    onOptionsItemSelected(RoboMenuItem(R.id.menu_order))
    val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    window.findViewById<NumberPicker>(R.id.picker).value = 3
    window.findViewById<Button>(R.id.buttonSubmit).performClick()
    waitUntil { view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
}

/** Opens the place's detail as the list tabs do, then its "more reviews", and waits for the first page. */
private fun MainActivity.openReviews(kind: Int, id: Int): ReviewListFragment {
    openPlaceDetail(kind, id).view!!.findViewById<View>(R.id.buttonMoreReview).performClick()
    return await<ReviewListFragment>().also { r -> waitUntil { r.view!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE } }
}

/** The review text shown in the row at [position], after a layout pass (these run on the looper's clock). */
private fun RecyclerView.text(position: Int): String? {
    settle()
    return findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.textViewReview)?.text?.toString()
}

private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
