package com.jason.traveltaiwan.utility

import android.content.Context
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTabHost
import android.util.AttributeSet

/**
 * A FragmentTabHost that also hands out the child fragment manager of the current tab's fragment,
 * so screens can be pushed and popped inside the selected tab.
 */
class CustomTabHost(context: Context, attrs: AttributeSet?) : FragmentTabHost(context, attrs) {

    private var manager: FragmentManager? = null

    /**
     * FragmentTabHost adds each tab's fragment under the tab's tag, so the current one is found by
     * currentTabTag. Null before setup or before the current tab's fragment has been added.
     */
    val childFragmentManager: FragmentManager?
        get() = manager?.findFragmentByTag(currentTabTag)?.childFragmentManager

    override fun setup(context: Context, manager: FragmentManager, containerId: Int) {
        super.setup(context, manager, containerId)
        this.manager = manager
    }
}
