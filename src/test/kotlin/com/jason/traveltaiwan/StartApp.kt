/*
 * Not a test but a way to run the app: it starts LaunchActivity, pages through onboarding into
 * MainActivity against its own stub backend, prints the visible texts and saves a screenshot to
 * target/home.png. It does not extend BackendTest, so it starts the backend and sets the same
 * address properties itself. next() hands control from one activity to the next by building
 * whatever activity the previous one started. Native graphics mode lets drawing the window produce
 * real pixels.
 */
package com.jason.traveltaiwan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.jason.traveltaiwan.activity.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubbackend.StubBackend
import java.io.File
import java.time.Duration

/** The run command (not a test): starts the app as Android would, up to Home with the stub backend's highlights. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /** Starts the activity that [from] started, as Android would. */
    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        println("Started ${intent.component!!.className}")
        // The activity is built with the recorded intent itself, so it receives that intent's
        // extras.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Hidden views and their subtrees are skipped. A Button is a TextView, so it matches the
     * TextView branch before the ViewGroup branch.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun start() {
        // Port 0 lets the backend pick a free port, which is then written into the address
        // property.
        val backend = StubBackend.start(0)
        System.setProperty("traveltaiwan.protocol", "http")
        System.setProperty("traveltaiwan.host", "127.0.0.1")
        System.setProperty("traveltaiwan.port", backend.port().toString())
        val boarding = next(Robolectric.buildActivity(LaunchActivity::class.java).setup().get())
        val pager = boarding.findViewById<ViewPager>(R.id.viewPager)
        // Jumps to the last onboarding page without animation. The button may not exist until that
        // page is built, hence the null check below.
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        waitUntil { boarding.findViewById<Button>(R.id.button) != null }
        boarding.findViewById<Button>(R.id.button).performClick()
        val main = next(boarding)
        // Waits until the highlights pager has pages and its first child's image has loaded.
        waitUntil { main.findViewById<ViewPager>(R.id.viewPager)?.let { it.adapter!!.count > 0 && (it.getChildAt(0) as? ImageView)?.drawable != null } == true }
        val decor = main.window.decorView
        // The bitmap is sized to the window's laid-out size.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap)) // starts the highlight's cross-fade, which runs on the main looper's clock
        // One second of main-looper time lets the cross-fade finish, so the second draw captures
        // its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen texts: " + texts(decor).filter { it.isNotBlank() })
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory the run starts in.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
        backend.stop()
    }
}
