/*
 * Checks sign-in against the stub backend. identity() sets the system properties the tests supply
 * as the Facebook account. LoginActivity must then create that user on the backend, store its id,
 * email and Facebook id in the default preferences, and return a Profile. With the backend
 * stopped, the activity must stay open and store nothing. The Profile tab's login button must show
 * the new user with the first level. backendUser reads the user straight from the backend to
 * compare. clearIdentity removes the properties after each test, so no identity carries into the
 * next.
 */
package com.jason.traveltaiwan

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jason.traveltaiwan.activity.LoginActivity
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.model.Profile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInTest : BackendTest() {

    /**
     * A getter, so the preferences are fetched from the current test's application on each use.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Email and picture are derived from the id, so each test's values are distinct and can be
     * checked against what the backend stored.
     */
    private fun identity(id: String, name: String) {
        System.setProperty("facebook.id", id)
        System.setProperty("facebook.name", name)
        System.setProperty("facebook.email", "$id@example.com")
        System.setProperty("facebook.picture", "https://example.com/$id.png")
    }

    @After fun clearIdentity() = listOf("id", "name", "email", "picture").forEach { System.clearProperty("facebook.$it") }

    /**
     * Builds the address with the app's own Constant.Service.standard, using the "/v2" version.
     * BackendTest's properties point it at the local stub over http.
     */
    private fun backendUser(fbId: String) =
        JSONObject(URL(Constant.Service.standard("/user/get_user_by_id?fb_id=$fbId", "/v2").toString()).readText())

    /** The login sends the user's email, name and Facebook id: the real backend is asked over HTTPS. */
    @Test fun backendAddressIsHttpsUnlessSetOtherwise() {
        // BackendTest set the protocol to http, so it is cleared here to reach the default. The
        // next test's @Before sets it again.
        System.clearProperty("traveltaiwan.protocol")
        assertEquals("https", Constant.Service.standard(Constant.Service.PATH_GET_USER_BY_ID, Constant.Service.VERSION_2).protocol)
    }

    @Test fun loginActivityCreatesTheUserStoresPrefsAndReturnsTheProfile() {
        identity("5551", "Ann Wu")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        // The activity finishes only after the backend has answered, so everything below is
        // checked after the round trip.
        waitUntil { activity.isFinishing }

        val user = backendUser("5551")
        assertEquals("Ann Wu", user.getString("name"))
        assertEquals("5551@example.com", user.getString("email"))
        assertEquals("https://example.com/5551.png", user.getString("photo_url"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val profile = shadowOf(activity).resultIntent.getParcelableExtra<Profile>("com.jason.traveltaiwan.PROFILE")!!
        // The profile carries the id the backend assigned, not the Facebook id.
        assertEquals(user.getInt("id"), profile.id)
        assertEquals("Ann Wu", profile.name)
        // The -1 default makes a missing preference fail the comparison.
        assertEquals(user.getInt("id"), prefs.getInt(Constant.Preference.USER_ID, -1))
        assertEquals("5551@example.com", prefs.getString(Constant.Preference.EMAIL, null))
        assertEquals("5551", prefs.getString(Constant.Preference.FACEBOOK_ID, null))
    }

    @Test fun loginActivityStaysOpenAndStoresNothingWhenTheBackendFails() {
        identity("5552", "Bo Lee")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The backend stops after the activity is set up, so the screen exists but the login
        // request fails.
        backend.stop()
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        // contains is checked because reading with a default could hide a missing value.
        assertFalse(prefs.contains(Constant.Preference.USER_ID))
    }

    @Test fun profileLoginButtonSignsInAndShowsTheNewUser() {
        identity("5553", "Cai Hsu")
        val activity = startMain().get()
        activity.tabHost().currentTab = 1
        val profile = activity.await<ProfileFragment>()
        profile.view!!.findViewById<View>(R.id.buttonLogin).performClick()
        // The name appears only after the login and the profile reload have both finished.
        waitUntil { profile.view!!.findViewById<TextView>(R.id.textViewProfile).text == "Cai Hsu" }

        assertEquals(backendUser("5553").getInt("id"), prefs.getInt(Constant.Preference.USER_ID, -1))
        assertEquals("5553", prefs.getString(Constant.Preference.FACEBOOK_ID, null))
        val v = profile.view!!
        assertEquals(View.GONE, v.findViewById<View>(R.id.buttonLogin).visibility)
        // A new user has no reviews: the first level, one badge after the label, the first-review hint
        assertEquals("Newcomer", v.findViewById<TextView>(R.id.textViewLevel).text.toString())
        // Two children: the level label and one badge.
        assertEquals(2, v.findViewById<LinearLayout>(R.id.linearLayoutBadges).childCount)
        assertEquals("Write your first review to level up", v.findViewById<TextView>(R.id.textViewReviewCountDetail).text.toString())
    }
}
