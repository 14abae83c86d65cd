package com.jason.traveltaiwan

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jason.traveltaiwan.PlaceSteps.openDetail
import com.jason.traveltaiwan.PlaceSteps.pickImage
import com.jason.traveltaiwan.PlaceSteps.signIn
import com.jason.traveltaiwan.activity.UploadPhotoActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UploadPhotoTest : BackendTest() {

    @Test fun twoPickedPhotosArePostedAsRoomPhotosAndTheDetailReloads() {
        signIn()
        val main = startMain().get()
        val detail = openDetail(main, R.id.mainHotelFragment, 301)
        detail.view!!.findViewById<View>(R.id.buttonUpload).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(R.id.mainHotelFragment, started.intent.getIntExtra("com.jason.traveltaiwan.SENDER", 0))
        val upload = Robolectric.buildActivity(UploadPhotoActivity::class.java, started.intent).setup().get()
        pickImage(upload, upload.findViewById(R.id.buttonAttachPhoto), "room0.png", "room1.png")
        assertEquals("1 / 2", upload.findViewById<TextView>(R.id.textView).text.toString())

        upload.onOptionsItemSelected(RoboMenuItem(R.id.menu_upload_photo))
        waitUntil { upload.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(upload).resultCode)
        val keys = File(folder.root, "example-bucket/uploads/user_hotel_photo/1").list()!!.sorted()
        assertEquals(2, keys.size)
        keys.forEachIndexed { i, key -> assertTrue(key, key.matches(Regex("301_room_photo_\\d{14}_1001_$i"))) }
        val photos = JSONArray(URL("http://127.0.0.1:${backend.port()}/v1/hotel/get_room_photos?hotel_id=301").readText())
        val posted = (0 until photos.length()).map { photos.getJSONObject(it).getString("pic_url") }
        assertEquals(keys.map { "https://s3-ap-northeast-1.amazonaws.com/example-bucket/uploads/user_hotel_photo/1/$it" }, posted.takeLast(2).sorted())

        val before = detail.detailItem!!.photos.size
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { detail.detailItem!!.photos.size == before + 2 }
    }

    @Test fun aPickedFileGoneBeforeTheUploadIsSkippedAndTheOthersArePosted() {
        signIn()
        val upload = Robolectric.buildActivity(UploadPhotoActivity::class.java, Intent()
            .putExtra("com.jason.traveltaiwan.SENDER", R.id.mainFoodFragment).putExtra(Intent.EXTRA_UID, 201)).setup().get()
        pickImage(upload, upload.findViewById(R.id.buttonAttachPhoto), "dish0.png", "dish1.png").delete()
        upload.onOptionsItemSelected(RoboMenuItem(R.id.menu_upload_photo))
        waitUntil { upload.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(upload).resultCode)
        val key = File(folder.root, "example-bucket/uploads/user_restaurant_photo/1").list()!!.single()
        assertTrue(key, key.matches(Regex("201_dish_photo_\\d{14}_1001_1")))
    }

    @Test fun uploadingWithNothingPickedOnlyAsksForAPhoto() {
        signIn()
        val upload = Robolectric.buildActivity(UploadPhotoActivity::class.java, Intent()
            .putExtra("com.jason.traveltaiwan.SENDER", R.id.mainFoodFragment).putExtra(Intent.EXTRA_UID, 201)).setup().get()
        upload.onOptionsItemSelected(RoboMenuItem(R.id.menu_upload_photo))
        assertEquals("Pick at least one photo.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, upload.findViewById<View>(R.id.constraintLayoutLoading).visibility)
        assertFalse(upload.isFinishing)
    }
}
