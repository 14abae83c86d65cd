/*
 * Drives profile editing end to end in Robolectric against the stub backend. Each test signs in,
 * opens Profile, and taps the about row to reach ProfileEditFragment. There it changes the name
 * through NameFragment or the photo through onActivityResult, then saves from the options menu.
 * Results are checked at the backend itself, by reading the user record over HTTP and the uploaded
 * file under the temporary folder, not only on screen. The last test stops the backend so the save
 * fails, restarts it on the same port, and retries from the dialog.
 */
package com.jason.traveltaiwan

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.NameFragment
import com.jason.traveltaiwan.fragment.ProfileEditFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubbackend.StubBackend
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EditProfileTest : BackendTest() {

    /**
     * A getter rather than a stored value, so each read fetches the default SharedPreferences of
     * the application Robolectric is running at that moment.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Signed in as seed user 1 (fb_id 1001), Profile → edit. */
    private fun openEdit(): MainActivity {
        PlaceSteps.signIn()
        val activity = startMain().get()
        // The about row on the Profile screen is what leads to ProfileEditFragment; callers await
        // that fragment themselves.
        activity.openProfile().findViewById<View>(R.id.linearLayoutEditAbout).performClick()
        return activity
    }

    /** The picker hands back a file Uri of a real image. */
    private fun pickImage(edit: ProfileEditFragment) = folder.newFile("picked.png").apply {
        // Copies the backend's sample photo into a temporary file, so the Uri handed to the
        // fragment points at real image bytes. The same file is returned for a byte-for-byte
        // comparison with the upload.
        writeBytes(URL(Constant.Service.standard("/img/photo1.png", "").toString()).readBytes())
        // Delivers the picker's answer straight to the fragment, with request code 1 and
        // RESULT_OK.
        edit.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.fromFile(this)))
    }

    /**
     * Reads user 1001 from the backend's v2 endpoint, so assertions see what was stored rather
     * than what the screen shows.
     */
    private fun backendUser() = JSONObject(URL(Constant.Service.standard("/user/get_user_by_id?fb_id=1001", "/v2").toString()).readText())

    /**
     * single() fails unless the upload folder holds exactly one file, so this also checks that
     * only one photo was stored; listFiles()!! fails if the folder was never created.
     */
    private fun uploaded() = File(folder.root, "taiwannotes/uploads/user/1").listFiles()!!.single()

    @Test fun newNameAndPhotoAreSavedAndShownThenLogOutClearsTheUser() {
        val activity = openEdit()
        var edit = activity.await<ProfileEditFragment>()
        // Starting from the seeded name lets the later check prove that the rename took effect.
        assertEquals("Mei Chen", edit.view!!.findViewById<TextView>(R.id.textViewName).text.toString())
        edit.view!!.findViewById<View>(R.id.buttonEditName).performClick()
        val name = activity.await<NameFragment>()
        name.view!!.findViewById<EditText>(R.id.editText).setText("Mei C.")
        // The finish item commits the new name and returns to the edit screen, which must already
        // show it before anything is saved.
        name.onOptionsItemSelected(RoboMenuItem(R.id.menu_name_finish))
        edit = activity.await<ProfileEditFragment>()
        assertEquals("Mei C.", edit.view!!.findViewById<TextView>(R.id.textViewName).text.toString())

        val image = pickImage(edit)
        // The edit_user item saves the name and the picked photo together, after which
        // ProfileFragment is shown.
        edit.onOptionsItemSelected(RoboMenuItem(R.id.menu_edit_user))
        val shown = activity.await<ProfileFragment>().view!!
        // Polls the profile view until the new name appears, because the save completes after the
        // fragment is on screen.
        waitUntil { shown.findViewById<TextView>(R.id.textViewProfile).text == "Mei C." }

        // The stored upload must equal the picked file byte for byte.
        assertArrayEquals(image.readBytes(), uploaded().readBytes())
        assertEquals("Mei C.", backendUser().getString("name"))
        // The photo URL must end in the uploaded file's name, which ties the backend record to
        // that exact upload.
        assertEquals("https://s3-ap-northeast-1.amazonaws.com/taiwannotes/uploads/user/1/${uploaded().name}", backendUser().getString("photo_url"))

        // Log out from the edit screen: the stored user is gone and Profile offers the login button again.
        waitUntil { shown.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
        // The progress-bar wait just above lets the save finish before the about row is tapped
        // again to reopen the edit screen.
        shown.findViewById<View>(R.id.linearLayoutEditAbout).performClick()
        activity.await<ProfileEditFragment>().view!!.findViewById<View>(R.id.buttonLogin).performClick()
        val signedOut = activity.await<ProfileFragment>().view!!
        // None of the three stored user keys may remain after logging out.
        listOf(Constant.Preference.USER_ID, Constant.Preference.EMAIL, Constant.Preference.FACEBOOK_ID).forEach { assertFalse(prefs.contains(it)) }
        assertEquals(View.VISIBLE, signedOut.findViewById<View>(R.id.buttonLogin).visibility)
    }

    /**
     * A picked image that cannot be read must not stop the rest of the profile from being saved.
     */
    @Test fun aPickedImageThatIsNoFileIsLeftOutAndTheNameIsSaved() {
        val activity = openEdit()
        activity.await<ProfileEditFragment>().view!!.findViewById<View>(R.id.buttonEditName).performClick()
        activity.await<NameFragment>().apply { view!!.findViewById<EditText>(R.id.editText).setText("Mei") }.onOptionsItemSelected(RoboMenuItem(R.id.menu_name_finish))
        val edit = activity.await<ProfileEditFragment>()
        // A content Uri from a provider that does not exist, so no image bytes can be read from
        // it.
        edit.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/images/5")))
        edit.onOptionsItemSelected(RoboMenuItem(R.id.menu_edit_user))
        activity.await<ProfileFragment>()
        // Reaching ProfileFragment marks the end of the save; the backend must hold the new name
        // even though the photo was dropped.
        assertEquals("Mei", backendUser().getString("name"))
    }

    @Test fun retryAfterAFailedSaveStillSavesTheUploadedPhoto() {
        val activity = openEdit()
        val edit = activity.await<ProfileEditFragment>()
        // The photo is picked while the backend is still up, so the retried save must still send
        // it.
        pickImage(edit)
        // The port is kept so the restarted backend answers at the address the app is already
        // using.
        val port = backend.port()
        backend.stop()
        edit.onOptionsItemSelected(RoboMenuItem(R.id.menu_edit_user))
        // The failed save raises a dialog; its positive button is the retry.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Reassigning the shared field keeps later uses of backend pointed at the restarted
        // server.
        backend = StubBackend.start(port)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.await<ProfileFragment>()
        // After the retry, the user's photo URL must name the one file that was uploaded.
        assertEquals("https://s3-ap-northeast-1.amazonaws.com/taiwannotes/uploads/user/1/${uploaded().name}", backendUser().getString("photo_url"))
    }
}
