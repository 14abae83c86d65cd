/*
 * Checks the photo viewer from two entry points. From a place detail, a thumbnail opens the viewer
 * with a "position / count" label that follows the pager. From the profile, the photo count opens
 * the signed-in user's photos, labelled with each photo's place name. In both cases the viewer is
 * built from the intent the tap recorded, since Robolectric does not start activities by itself.
 */
package com.jason.traveltaiwan

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.activity.PhotoActivity
import com.jason.traveltaiwan.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoTest : BackendTest() {

    @Test fun detailThumbnailShowsThatKindsPhotosAndTheLabelFollowsSwipes() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        val food = activity.openPhoto(R.id.mainFoodFragment, 201, R.id.imageButtonSecond)
        // The second thumbnail opens at the second of the restaurant's two photos, so the label
        // reads 2 of 2.
        waitUntil { food.label() == "2 / 2" }
        // Setting the page directly updates the label within the call, so the assertion below
        // needs no wait.
        food.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        assertEquals("1 / 2", food.label())
        // A hotel's room photos: it has one.
        val hotel = activity.openPhoto(R.id.mainHotelFragment, 301, R.id.imageButtonFirst)
        waitUntil { hotel.label() == "1 / 1" }
    }

    @Test fun profilePhotoCountShowsTheSignedInUsersPhotos() {
        // Signed out, the viewer has nothing to show.
        val signedOut = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, signedOut.findViewById<View>(R.id.textViewEmpty).visibility)

        // Signed in as LoginActivity stores it, for the seed's user with fb_id 1001.
        PlaceSteps.signIn()
        val activity = startMain().get()
        val profile = activity.openProfile()
        assertEquals("3 photos", profile.findViewById<TextView>(R.id.textViewPhotoCount).text.toString())
        profile.findViewById<View>(R.id.linearLayoutPhotoCount).performClick()
        val photos = Robolectric.buildActivity(PhotoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The format takes the place name, position and total, here the first of the user's three
        // photos.
        waitUntil { photos.label() == photos.getString(R.string.format_user_photo_label, "Chiang Kai-shek Memorial Hall", 1, 3) }
        // Item 2 is the third photo, so the label becomes 3 of 3 with that photo's place.
        photos.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        assertEquals(photos.getString(R.string.format_user_photo_label, "Yongkang Beef Noodles", 3, 3), photos.label())
    }
}

/** Opens the place's detail as the list tabs do, taps a photo thumbnail and starts the viewer it asks for. */
private fun MainActivity.openPhoto(kind: Int, id: Int, thumbnail: Int): PhotoActivity {
    openPlaceDetail(kind, id).view!!.findViewById<View>(thumbnail).performClick()
    return Robolectric.buildActivity(PhotoActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

/**
 * Both label formats are shown in the same text view.
 */
private fun PhotoActivity.label() = findViewById<TextView>(R.id.textView).text.toString()
