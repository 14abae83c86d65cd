/*
 * Tests MainActivity's shell: each bottom tab keeps its own fragment stack, with the title and Up
 * arrow following the fragment on top. Leaving Home for Profile and coming back must show
 * SearchFragment again, while both Up and Back pop to Home. A simulated GPS fix must reach the
 * location held by MainActivity.ViewModel, and a denied location permission must show the location
 * alert.
 */
package com.jason.traveltaiwan

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.v7.app.ActionBar
import android.widget.TextView
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import com.jason.traveltaiwan.utility.getViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainShellTest : BackendTest() {

    private fun MainActivity.title() = findViewById<TextView>(R.id.textViewTitle).text.toString()
    /**
     * Up counts as shown only while DISPLAY_HOME_AS_UP is set in the action bar's display options.
     */
    private fun MainActivity.upShown() = supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @Test fun tabsKeepTheirOwnStacks() {
        val activity = startMain().get()
        val home = activity.await<HomeFragment>()
        // Waiting for highlights ensures Home has loaded before the test navigates away.
        waitUntil { home.highlights.isNotEmpty() }
        assertEquals("TravelTaiwan", activity.title())
        assertEquals(false, activity.upShown())
        activity.findViewById<android.view.View>(R.id.buttonReview).performClick()
        activity.await<SearchFragment>()
        assertEquals(true, activity.upShown())
        // Profile is the root of tab 1, so no Up arrow is shown there.
        activity.tabHost().currentTab = 1
        activity.await<ProfileFragment>()
        assertEquals("Profile", activity.title())
        assertEquals(false, activity.upShown())
        // Returning to tab 0 must show SearchFragment still on top, proving that the tab kept its
        // stack.
        activity.tabHost().currentTab = 0
        activity.await<SearchFragment>()
        assertEquals(true, activity.upShown())
        // android.R.id.home is the menu id of the Up button.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        activity.await<HomeFragment>()
        assertEquals(false, activity.upShown())
        activity.findViewById<android.view.View>(R.id.buttonReview).performClick()
        activity.await<SearchFragment>()
        activity.onBackPressed()
        activity.await<HomeFragment>()
        assertEquals("TravelTaiwan", activity.title())
        // with the permission granted, a fix reaches the shared ViewModel
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.0347; longitude = 121.5218; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The location is observed through the activity's ViewModel and polled until the update
        // has arrived.
        val location = activity.getViewModel(MainActivity.ViewModel::class.java).location
        waitUntil { location.value != null }
        // 1e-6 is the tolerance for comparing the coordinates as doubles.
        assertEquals(25.0347, location.value!!.latitude, 1e-6)
        assertEquals(121.5218, location.value!!.longitude, 1e-6)
    }

    @Test fun deniedLocationPermissionShowsAlert() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Delivers a denial straight to the permission callback, as the system would after the
        // user declines.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog?.isShowing)
        assertEquals(activity.getString(R.string.alert_permission_location), dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
        // Resuming without the permission asks for no location updates.
        controller.pause().resume()
    }
}
