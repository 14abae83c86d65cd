package com.jason.traveltaiwan

import android.Manifest
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ProgressBar
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.utility.CustomTabHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubbackend.StubBackend

/** Starts the stub backend in-process for each test and points the app's address setting and the S3 stand-in at it. */
abstract class BackendTest {
    @get:Rule val folder = TemporaryFolder()
    lateinit var backend: StubBackend

    @Before fun startBackend() {
        backend = StubBackend.start(0)
        System.setProperty("traveltaiwan.protocol", "http")
        System.setProperty("traveltaiwan.host", "127.0.0.1")
        System.setProperty("traveltaiwan.port", backend.port().toString())
        System.setProperty("s3.bucket.dir", folder.root.path)
    }

    @After fun stopBackend() = backend.stop()
}

/** Runs the paused main looper until [done] holds: OkHttp answers on its own threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out waiting", done())
}

/** Runs the paused main looper one task at a time until [done] holds, so a test can act between two tasks. */
fun stepUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
    assertTrue("timed out waiting", done())
}

/**
 * MainActivity started as Android would, with the location permission granted, once Home has its
 * highlights' answer (loaded, or the retry alert): an answer landing after a test has left Home would race its onStop.
 */
fun startMain(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller ->
        waitUntil { controller.get().findViewById<View>(R.id.progressBar)?.visibility != View.VISIBLE || ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}

/** Once [form] counts its finished uploads (they are under way), goes Back before their reports are handled. */
fun MainActivity.backOnceUploading(form: Fragment) {
    val bar = form.view!!.findViewById<ProgressBar>(R.id.progressBar)
    stepUntil { !bar.isIndeterminate }
    onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The screen shown in the current tab of MainActivity. */
fun MainActivity.top(): Fragment? = tabHost().childFragmentManager?.findFragmentById(R.id.content)

fun MainActivity.tabHost(): CustomTabHost = findViewById(R.id.tabHost)

/** Waits until the current tab shows a resumed [T] and returns it. */
inline fun <reified T : Fragment> MainActivity.await(): T {
    waitUntil { (top() as? T)?.isResumed == true }
    return top() as T
}

/** Switches to the Profile tab and waits until it has loaded: it ignores taps while its progress bar shows. */
fun MainActivity.openProfile(): View {
    tabHost().currentTab = 1
    val profile = await<ProfileFragment>().view!!
    waitUntil { profile.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
    return profile
}
