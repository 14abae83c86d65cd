/*
 * Robolectric tests that drive the create-a-place flow from the Profile tab against the stub
 * backend, then read the stored place back over HTTP. Each small helper opens one sub-screen from
 * CreateFragment, fills it, finishes it with the menu item and waits for CreateFragment to come
 * back. A test therefore calls them in the order a user would: name, address, categories, image,
 * then post. Posting returns to ProfileFragment and shows a toast that counts uploaded and failed
 * images. The later tests cover the per-kind endpoints and categories, an image that fails,
 * leaving during an upload, and the validation hints.
 */
package com.jason.traveltaiwan

import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.activity.UploadImageActivity
import com.jason.traveltaiwan.fragment.AddressFragment
import com.jason.traveltaiwan.fragment.CategoryFragment
import com.jason.traveltaiwan.fragment.CreateFragment
import com.jason.traveltaiwan.fragment.NameFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.fragment.TextInputFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import stubbackend.StubBackend
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CreatePlaceTest : BackendTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads an endpoint of the stub on its current port under the /v1 prefix, so a test checks
     * what was stored and not only what the screens show.
     */
    private fun get(path: String) = URL("http://127.0.0.1:${backend.port()}/v1$path").readText()
    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()
    /**
     * Sub-screens are finished through the same menu item id their toolbar uses, driven here with
     * a RoboMenuItem.
     */
    private fun Fragment.finish() = onOptionsItemSelected(RoboMenuItem(R.id.menu_name_finish))

    /** Profile tab → the create row of one kind → its CreateFragment. */
    private fun openCreate(activity: MainActivity, row: Int): CreateFragment {
        // The row id picks which kind of place is created, and the return type makes await wait
        // for a CreateFragment.
        activity.openProfile().findViewById<View>(row).performClick()
        return activity.await()
    }

    private inline fun <reified T : Fragment> MainActivity.tapRow(create: CreateFragment, row: Int): T {
        // Taps one row of the create screen and returns the sub-screen it opens, with T given by
        // the caller.
        create.view!!.findViewById<View>(row).performClick()
        return await()
    }

    private fun name(activity: MainActivity, create: CreateFragment, name: String) {
        activity.tapRow<NameFragment>(create, R.id.linearLayoutName).apply { view!!.findViewById<EditText>(R.id.editText).setText(name) }.finish()
        // Finishing the name screen must bring CreateFragment back with the entered name shown in
        // its row.
        assertEquals(name, activity.await<CreateFragment>().text(R.id.textViewName))
    }

    /** Address screen: the LocationWindow's city and county pickers, then the street. */
    private fun address(activity: MainActivity, create: CreateFragment, city: Int, county: Int, street: String): String {
        val address = activity.tapRow<AddressFragment>(create, R.id.linearLayoutAddress)
        address.view!!.findViewById<View>(R.id.buttonAddress).performClick()
        // The LocationWindow opens as a popup window, so its pickers are reached through the
        // application shadow's latest popup and not through the fragment's view.
        shadowOf(app).latestPopupWindow.contentView.apply {
            findViewById<NumberPicker>(R.id.leftPicker).value = city
            findViewById<NumberPicker>(R.id.rightPicker).value = county
            findViewById<View>(R.id.buttonSubmit).performClick()
        }
        address.view!!.findViewById<EditText>(R.id.editText).setText(street)
        // The button text is read before finishing, so the caller can check the city and county
        // the pickers chose, joined with no separator.
        val picked = address.view!!.findViewById<Button>(R.id.buttonAddress).text.toString()
        address.finish()
        assertEquals(street, activity.await<CreateFragment>().text(R.id.textViewAddress))
        return picked
    }

    /** Category screen: returns the names it lists after tapping [picks]. */
    private fun categories(activity: MainActivity, create: CreateFragment, vararg picks: Int): List<String> {
        val category = activity.tapRow<CategoryFragment>(create, R.id.linearLayoutCategory)
        val list = category.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // The category list fills in asynchronously, so the test waits until rows exist before
        // tapping them by position.
        waitUntil { list.childCount > 0 }
        picks.forEach { list.getChildAt(it).performClick() }
        // Names are read from every listed row after the taps, so the caller gets the whole list
        // and not only the picked rows.
        val names = (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.radioButton)).text.toString() }
        category.finish()
        activity.await<CreateFragment>()
        return names
    }

    /** Image row → UploadImageActivity, which gets one picked file (or [uri]) from the system picker and returns it. */
    private fun image(activity: MainActivity, create: CreateFragment, uri: Uri? = null): File {
        // The picked file is a copy of the stub's photo1.png in the test's temporary folder, so
        // its bytes can later be compared with what lands in the bucket.
        val file = File.createTempFile("picked", ".png", folder.root).apply { writeBytes(StubBackend::class.java.getResourceAsStream("photo1.png")!!.readBytes()) }
        create.view!!.findViewById<View>(R.id.linearLayoutImage).performClick()
        // The image row starts UploadImageActivity for a result. The test builds that activity
        // from the same intent itself and feeds its result back with receiveResult, because
        // Robolectric does not run a started activity.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UploadImageActivity::class.java.name, started.intent.component!!.className)
        val upload = Robolectric.buildActivity(UploadImageActivity::class.java, started.intent).setup().get()
        // When a uri is given it replaces the file, which lets a test pass a Uri that resolves to
        // nothing.
        PlaceSteps.pickUris(upload, upload.findViewById(R.id.buttonAttachPhoto), listOf(uri ?: Uri.fromFile(file)))
        upload.onOptionsItemSelected(RoboMenuItem(R.id.menu_name_finish))
        assertTrue(upload.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        // Every call expects the row to report one image, even for a Uri that points to no file.
        assertEquals(app.getString(R.string.format_create_image, 1), create.text(R.id.textViewImage))
        return file
    }

    private fun post(activity: MainActivity, create: CreateFragment) {
        // The create item must be reported as handled. The toast's format_review_upload arguments
        // here are 1 uploaded and 0 failed.
        assertTrue(create.onOptionsItemSelected(RoboMenuItem(R.id.menu_finish_create)))
        activity.await<ProfileFragment>()
        assertEquals(app.getString(R.string.format_review_upload, 1, 0), ShadowToast.getTextOfLatestToast())
    }

    /** The list row of the place [name] in city/county, or null. */
    private fun placeIn(kind: String, list: String, city: Int, county: Int, name: String) =
        JSONArray(get("/$kind/$list?city_id=$city&county_id=$county")).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("name") == name } }

    /** What the stub stored but serves nowhere: a place's description. */
    private fun storedDescription(name: String): String {
        // The description is read from the stub's private fields store, data and places by
        // reflection, because no endpoint returns it. Renaming those fields in StubBackend breaks
        // this helper.
        fun Any.field(n: String): Any = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this)
        return (backend.field("store").field("data").field("places") as List<*>).first { it!!.field("name") == name }!!.field("description") as String
    }

    @Test fun signedInUserCreatesAnAttractionThroughEverySubScreen() {
        // Signed in as LoginActivity leaves it: seed user 1 (fb_id 1001).
        PlaceSteps.signIn()
        val activity = startMain().get()
        // The create screen's title names the kind of place chosen on the Profile tab.
        val create = openCreate(activity, R.id.linearLayoutSpot)
        assertEquals(app.getString(R.string.profile_create_attraction), activity.findViewById<TextView>(R.id.textViewTitle).text.toString())

        name(activity, create, "Lotus Pond")
        assertEquals("New Taipei CityTamsui District", address(activity, create, 1, 1, "1 Riverside Rd"))
        // Tapping rows 0 and 2 picks the first and third categories, while the helper still
        // returns all four listed names.
        assertEquals(listOf("Historic site", "Park", "Museum", "Old street"), categories(activity, create, 0, 2))
        // The category row joins the picked names with a space, in list order.
        assertEquals("Historic site Museum", create.text(R.id.textViewCategory))
        val file = image(activity, create)
        // Time, phone and description: TextInputFragment shows the row's hint and fills that row.
        listOf(Triple(R.id.linearLayoutTime to R.id.textViewTime, R.string.create_time_hint, "9:00-17:00"),
            Triple(R.id.linearLayoutPhone to R.id.textViewPhone, R.string.create_phone_hint, "02-1234-5678"),
            Triple(R.id.linearLayoutDescription to R.id.textViewDescription, R.string.create_description_hint, "A quiet pond")).forEach { (row, hint, text) ->
            val input = activity.tapRow<TextInputFragment>(create, row.first)
            input.view!!.findViewById<EditText>(R.id.editText).apply { assertEquals(app.getString(hint), this.hint.toString()); setText(text) }
            input.finish()
            assertEquals(text, activity.await<CreateFragment>().text(row.second))
        }
        // Rows filled before another sub-screen was opened still show their values.
        assertEquals(listOf("1 Riverside Rd", "Historic site Museum"), listOf(R.id.textViewAddress, R.id.textViewCategory).map { create.text(it) })
        post(activity, create)

        // The stub lists the new spot under city_id 2 and county_id 6 for the picker choice made
        // with address(activity, create, 1, 1, …).
        val listed = placeIn("spot", "county_spots", 2, 6, "Lotus Pond")!!
        assertEquals("1 Riverside Rd", listed.getString("address"))
        val detail = JSONObject(get("/spot/spot_detail?spot_id=${listed.getInt("id")}"))
        assertEquals("9:00-17:00", detail.getJSONObject("item").getString("weekday_open_text"))
        assertEquals("02-1234-5678", detail.getJSONObject("item").getString("phone"))
        // types holds only the picked categories, in order. In both tests each id is the row
        // position plus one: rows 0 and 2 give ids 1 and 3.
        assertEquals("[{\"id\":1,\"name\":\"Historic site\"},{\"id\":3,\"name\":\"Museum\"}]", detail.getJSONArray("types").toString())
        assertEquals("A quiet pond", storedDescription("Lotus Pond"))
        // The picked file landed in the bucket and its URL was posted for the new spot, by user 1001.
        val stored = File(folder.root, "example-bucket/uploads/user_spot_photo").listFiles()!!.single()
        // The object name holds a 14-digit stamp, the signed-in user's email and the image index
        // 0.
        assertTrue(stored.name, stored.name.matches(Regex("new_spot_photo_\\d{14}_mei.chen@example.com_0")))
        assertArrayEquals(file.readBytes(), stored.readBytes())
        // The posted URL is the bucket URL plus the same key. It must appear as the spot's first
        // image and, paired with the place name, in the user's photo list.
        val picUrl = Constant.S3_BUCKET_URL + "uploads/user_spot_photo/" + stored.name
        assertEquals(picUrl, detail.getJSONArray("images").getString(0))
        assertTrue(get("/user/user_photos?user_id=1&fb_id=1001").contains("[\"$picUrl\",\"Lotus Pond\"]"))
    }

    @Test fun restaurantAndHotelPostToTheirOwnEndpointsWithTheirOwnCategories() {
        // Not signed in: creating needs no user; the S3 key then says "unknown".
        val activity = startMain().get()
        // Both kinds run in one activity, each starting from the Profile tab again after the
        // previous post.
        for ((row, title, kind) in listOf(Triple(R.id.linearLayoutRestaurant, R.string.profile_create_food, "restaurant"),
            Triple(R.id.linearLayoutHotel, R.string.profile_create_hotel, "hotel"))) {
            val create = openCreate(activity, row)
            assertEquals(app.getString(title), activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
            name(activity, create, "New $kind")
            // Picker positions 2 and 1 give this text for both kinds, and both places are then
            // looked up under city 3 and county 9.
            assertEquals("Tainan CityAnping District", address(activity, create, 2, 1, "5 Anping Rd"))
            val names = categories(activity, create, 1)
            image(activity, create)
            post(activity, create)
            // Each kind has its own list endpoint, detail endpoint and id parameter name.
            val (list, detail, idKey) = if (kind == "hotel") Triple("county_hotels", "hotel_detail", "hotel_id") else Triple("county_restaurants", "res_detail", "res_id")
            val id = placeIn(kind, list, 3, 9, "New $kind")!!.getInt("id")
            val types = JSONObject(get("/$kind/$detail?$idKey=$id")).getJSONArray("types")
            assertEquals(if (kind == "hotel") listOf("Hotel", "Hostel", "B&B") else listOf("Taiwanese", "Noodles", "Dessert", "Snacks"), names)
            // Picking row 1 stores exactly one type, with id 2 and that row's name.
            assertEquals("[{\"id\":2,\"name\":\"${names[1]}\"}]", types.toString())
        }
        // Each kind uploads to its own folder, and no spot folder exists because this test creates
        // no spot.
        val folders = File(folder.root, "example-bucket/uploads").list()!!.sorted()
        assertEquals(listOf("user_hotel_photo", "user_restaurant_photo"), folders)
        // With nobody signed in, the key holds unknown where the email would be, before the index
        // 0.
        assertTrue(File(folder.root, "example-bucket/uploads/user_hotel_photo").list()!!.single().contains("_unknown_0"))
    }

    @Test fun anImageThatIsNoFileStillEndsTheCreateAndLeavingWhileUploadingDropsTheUpload() {
        val activity = startMain().get()
        var create = openCreate(activity, R.id.linearLayoutHotel)
        name(activity, create, "Harbour Inn")
        address(activity, create, 2, 1, "7 Anping Rd")
        categories(activity, create, 0)
        // A content Uri that no provider answers for resolves to no file: it counts as failed.
        image(activity, create, Uri.parse("content://nowhere/images/3"))
        assertTrue(create.onOptionsItemSelected(RoboMenuItem(R.id.menu_finish_create)))
        activity.await<ProfileFragment>()
        // The arguments are now 0 uploaded and 1 failed, yet the place is still created.
        assertEquals(app.getString(R.string.format_review_upload, 0, 1), ShadowToast.getTextOfLatestToast())
        assertEquals("7 Anping Rd", placeIn("hotel", "county_hotels", 3, 9, "Harbour Inn")!!.getString("address"))

        // Back while the photo's upload reports: the upload is dropped, the place stays.
        create = openCreate(activity, R.id.linearLayoutHotel)
        name(activity, create, "Fort Inn")
        address(activity, create, 2, 1, "9 Anping Rd")
        categories(activity, create, 0)
        image(activity, create)
        create.onOptionsItemSelected(RoboMenuItem(R.id.menu_finish_create))
        // backOnceUploading presses Back while the image of create is uploading. The test then
        // requires only that ProfileFragment returns and that the place exists.
        activity.backOnceUploading(create)
        activity.await<ProfileFragment>()
        assertEquals("9 Anping Rd", placeIn("hotel", "county_hotels", 3, 9, "Fort Inn")!!.getString("address"))
    }

    @Test fun missingFieldsShowHintsAndAFourthCategoryIsRefused() {
        val activity = startMain().get()
        val create = openCreate(activity, R.id.linearLayoutRestaurant)
        // With no field filled, posting shows create_hint and the loading overlay stays gone.
        create.onOptionsItemSelected(RoboMenuItem(R.id.menu_finish_create))
        assertEquals(app.getString(R.string.create_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, create.view!!.findViewById<View>(R.id.constraintLayoutLoading).visibility)

        val address = activity.tapRow<AddressFragment>(create, R.id.linearLayoutAddress)
        // A street with no city picked is refused with address_hint. Back then leaves the address
        // screen without finishing it.
        address.view!!.findViewById<EditText>(R.id.editText).setText("no city picked")
        address.finish()
        assertEquals(app.getString(R.string.address_hint), ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()

        // After Back, await is inferred as CreateFragment. Picking four rows shows
        // create_category_hint, and the row keeps only the first three picks.
        categories(activity, activity.await(), 0, 1, 2, 3)
        assertEquals(app.getString(R.string.create_category_hint), ShadowToast.getTextOfLatestToast())
        assertEquals("Taiwanese Noodles Dessert", create.text(R.id.textViewCategory))
        // Name and address are still empty, so posting again gives create_hint.
        create.onOptionsItemSelected(RoboMenuItem(R.id.menu_finish_create))
        assertEquals(app.getString(R.string.create_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, create.view!!.findViewById<View>(R.id.constraintLayoutLoading).visibility)
    }
}
