/*
 * Runs a three-page onboarding pager with a page indicator bound to it, where the pages before the
 * last show a drawable and the last page shows a button layout. The adapter builds and removes
 * each page view directly in the pager's container, and each page view is also the key object the
 * pager matches it by. Tapping the button saves the relaunch preference, opens MainActivity and
 * finishes this screen, and LaunchActivity reads that preference on later starts.
 */
package com.jason.traveltaiwan.activity

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R

import kotlinx.android.synthetic.main.activity_boarding.*
import kotlinx.android.synthetic.main.cell_boarding_button.view.*

class BoardingActivity : AppCompatActivity() {

    // Its size sets the page count, but the last position shows the button layout, so that entry
    // only counts a page.
    private val images: List<Int> = listOf(R.drawable.onboarding_1, R.drawable.onboarding_2, R.drawable.onboarding_3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boarding)

        viewPager.adapter = BoardingPagerAdapter()
        // Binds the indicator to the pager after the adapter is attached, so the dots follow
        // swipes.
        pageIndicatorView.setViewPager(viewPager)
    }

    private inner class BoardingPagerAdapter : PagerAdapter(), View.OnClickListener {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // With three images, positions 0 and 1 get image cells and position 2 gets the button
            // cell.
            val view = if (position == images.size - 1) {
                layoutInflater
                        .inflate(R.layout.cell_boarding_button, container, false)
                        .also {
                            it.button.setOnClickListener(this)
                            // The view is inflated without attaching, so it must be added here and
                            // then returned as the page's key object.
                            container.addView(it)
                        }
            } else {
                layoutInflater
                        .inflate(R.layout.cell_boarding_image, container, false)
                        .also {
                            // A safe cast means a layout whose root is not an ImageView is shown
                            // without an image.
                            val cell = it as? ImageView
                            cell?.setImageResource(images[position])
                            container.addView(it)
                        }
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * Matches by equality because instantiateItem returns the page view itself as the key.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun getCount(): Int = images.size

        override fun onClick(v: View?) {
            // Disabling the button stops a second tap from starting MainActivity twice.
            v?.isEnabled = false
            PreferenceManager.getDefaultSharedPreferences(this@BoardingActivity).edit().putBoolean(Constant.Preference.RELAUNCH, true).apply()
            startActivity(Intent(this@BoardingActivity, MainActivity::class.java))
            finish()
        }
    }
}
