/*
 * Checks the Profile tab in three states. Signed in, it shows the backend user's name, level,
 * badges and counts, and its review button opens search. When the profile load fails, an alert
 * appears, the progress bar is hidden and the review button still works. Signed out, it shows the
 * login button, placeholder counts and sign-in hints.
 */
package com.jason.traveltaiwan

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProfileTest : BackendTest() {

    /**
     * Reads the text of the child view with that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun signedInShowsTheBackendProfileAndTheReviewButtonOpensSearch() {
        // Seed user 1 (fb_id 1001): 9 reviews, 3 photos.
        PlaceSteps.signIn()
        val activity = startMain().get()
        // Tab 1 is Profile, the same index openProfile uses.
        activity.tabHost().currentTab = 1
        val v = activity.await<ProfileFragment>().view!!
        // The name appears only once the backend's answer is handled, so the other fields are
        // checked after it.
        waitUntil { v.text(R.id.textViewProfile) == "Mei Chen" }

        assertEquals(View.GONE, v.findViewById<View>(R.id.buttonLogin).visibility)
        assertEquals("Explorer", v.text(R.id.textViewLevel))
        // A new user shows a label and one badge as two children (see SignInTest), so three
        // children here means the label and two badges.
        assertEquals(3, v.findViewById<LinearLayout>(R.id.linearLayoutBadges).childCount)
        assertEquals("9 reviews · 3 photos", v.text(R.id.textViewDescription))
        assertEquals("9 reviews", v.text(R.id.textViewReviewCount))
        assertEquals("3 photos", v.text(R.id.textViewPhotoCount))

        // The button is tapped only after loading ends, because the profile ignores taps while its
        // progress bar shows.
        waitUntil { v.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
        v.findViewById<View>(R.id.buttonReview).performClick()
        activity.await<SearchFragment>()
    }

    @Test fun aFailedProfileLoadAlertsAndTheButtonsStillWork() {
        PlaceSteps.signIn()
        val activity = startMain().get()
        // The port changes after Home already has its answer, so only requests made from here on
        // go to a port where nothing listens.
        System.setProperty("traveltaiwan.port", ServerSocket(0).use { it.localPort }.toString())
        activity.tabHost().currentTab = 1
        val v = activity.await<ProfileFragment>().view!!
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // After a failure the bar is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.progressBar).visibility)
        v.findViewById<View>(R.id.buttonReview).performClick()
        activity.await<SearchFragment>()
    }

    /**
     * No signIn call is made, so the app starts signed out.
     */
    @Test fun signedOutShowsTheLoginButtonAndPlaceholders() {
        val activity = startMain().get()
        activity.tabHost().currentTab = 1
        val v = activity.await<ProfileFragment>().view!!

        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.buttonLogin).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.textViewProfile).visibility)
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.progressBar).visibility)
        assertEquals("Sign in to get a level", v.text(R.id.textViewLevel))
        assertEquals("? reviews · ? photos", v.text(R.id.textViewDescription))
        assertEquals("? reviews", v.text(R.id.textViewReviewCount))
        assertEquals("? photos", v.text(R.id.textViewPhotoCount))
        assertEquals("Sign in and write reviews to level up", v.text(R.id.textViewReviewCountDetail))
    }
}
