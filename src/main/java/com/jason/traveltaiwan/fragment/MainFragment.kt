package com.jason.traveltaiwan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.jason.traveltaiwan.R

/**
 * The root of one bottom tab. Its SENDER argument is the class name of the tab's first screen
 * (HomeFragment or ProfileFragment), which it shows in its own child fragment manager. Every screen
 * MainActivity pushes in this tab goes onto that same child manager, so Back pops within the tab,
 * and sibling screens share ViewModels through this fragment as their parentFragment.
 */
class MainFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Added once and kept off the back stack, so popping never removes the root screen. After
        // recreation the child manager restores it (and anything pushed over it) by itself.
        if (savedInstanceState == null) {
            arguments?.getString("com.jason.traveltaiwan.SENDER")?.let {
                childFragmentManager.beginTransaction()
                    .add(R.id.content, Fragment.instantiate(requireContext(), it))
                    .commit()
            }
        }
    }

    // The container carries the same id MainActivity replaces into on the child manager.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.content }
}
