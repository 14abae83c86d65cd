package com.jason.traveltaiwan

import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainShellTest : BackendTest() {

    @Test fun tabsKeepTheirOwnStacks() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        activity.findViewById<android.view.View>(R.id.buttonReview).performClick()
        activity.await<SearchFragment>()
        activity.tabHost().currentTab = 1
        activity.await<ProfileFragment>()
        activity.tabHost().currentTab = 0
        activity.await<SearchFragment>()
        activity.onBackPressed()
        activity.await<HomeFragment>()
    }
}
