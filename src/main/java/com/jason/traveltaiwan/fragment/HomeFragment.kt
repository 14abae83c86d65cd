/*
 * Shows a home screen with a swipeable pager of highlight images fetched from a web service, a
 * page indicator, navigation buttons and a banner ad. The highlights list lives on the fragment
 * instance, so when the view is rebuilt and the list is already filled, no new request is made.
 * Otherwise downloadData shows the progress bar, requests JSON, parses it with Gson into
 * highlights and tells the inner pager adapter to refresh. Button taps are ignored while the
 * progress bar is visible, and most button ids are handed to the host through
 * HomeFragmentDelegate. Pending calls are cancelled in onStop.
 */
package com.jason.traveltaiwan.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.Highlight
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView
import com.rd.PageIndicatorView

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment(), View.OnClickListener {

    /**
     * Implemented by the host context, which receives the view id of the tapped navigation button.
     */
    interface HomeFragmentDelegate {

        fun homeDidSelect(sender: Int)

    }

    /**
     * Stays null when the attaching context does not implement the interface, and then forwarded
     * taps are dropped.
     */
    private var delegate: HomeFragmentDelegate? = null

    /**
     * Built once in onCreate and reused for every pager page, so it must exist before the adapter
     * instantiates any item.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>

    /**
     * Each fragment instance has its own client, so cancelling its dispatcher in onStop touches
     * only this fragment's calls.
     */
    private val okHttpClient = OkHttpClient.Builder().build()

    /**
     * An empty list means nothing has been loaded yet and triggers a download when the view is
     * created.
     */
    var highlights: List<Highlight> = emptyList()

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The `as?` cast yields null instead of throwing when the context lacks the interface.
        delegate = context as? HomeFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestBuilder = Glide.with(this)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.apply { title?.value = getString(R.string.app_name) }

        with (requireView()) {
            findViewById<ViewPager>(R.id.viewPager).adapter = HomePagerAdapter()
            // Binding the indicator to the pager makes its dot count follow getCount.
            findViewById<PageIndicatorView>(R.id.pageIndicatorView).setViewPager(findViewById(R.id.viewPager))
            findViewById<Button>(R.id.mainFoodFragment).setOnClickListener(this@HomeFragment)
            findViewById<Button>(R.id.mainAttractionFragment).setOnClickListener(this@HomeFragment)
            findViewById<Button>(R.id.mainHotelFragment).setOnClickListener(this@HomeFragment)
            findViewById<Button>(R.id.buttonCollection).setOnClickListener(this@HomeFragment)
            findViewById<Button>(R.id.buttonReview).setOnClickListener(this@HomeFragment)
            findViewById<Button>(R.id.buttonSupport).setOnClickListener(this@HomeFragment)
            findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
        }

        // For example, returning to this fragment with five highlights already loaded hides the
        // spinner at once and sends no request.
        if (highlights.isEmpty())
            downloadData()
        else
            with (requireView()) { findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE }
    }

    override fun onStop() {
        // Cancels queued and running calls so that no response handler runs after the fragment has
        // stopped.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    override fun onClick(v: View?) {
        // Ignore taps while highlights are still loading
        with (requireView().findViewById<ProgressBar>(R.id.progressBar)) {
            if (visibility == View.VISIBLE)
                return
        }

        // Every id other than the support button is forwarded to the delegate, and a null view
        // returns early.
        when (v?.id) {

            R.id.buttonSupport -> {
                // A fixed URI and a package name are passed to AppDelegate.handleIntent, which
                // decides how to launch them.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/@example"))

                context?.let { AppDelegate.handleIntent(it, intent, "jp.naver.line.android") }
            }

            else -> delegate?.homeDidSelect(v?.id ?: return)
        }

    }

    /**
     * Shows the progress bar, enqueues a GET to the highlight path, and on success replaces
     * highlights and refreshes the pager.
     */
    fun downloadData() {
        val builder = Request.Builder()
                .url(Constant.Service.standard(Constant.Service.PATH_HIGHLIGHT_MESSAGES))

        with (requireView()) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }

        okHttpClient.newCall(builder.build()).enqueue(object : OkHttpCallback() {

            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultArray != null) {
                    // A TypeToken is needed because the generic List<Highlight> type is erased at
                    // runtime.
                    highlights = Gson().fromJson<List<Highlight>>(resultArray.toString(), object : TypeToken<List<Highlight>>() {}.type)

                    with (requireView()) {
                        // Makes the pager query getCount again and build pages for the new list.
                        findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    }
                } else {
                    presentRequestErrorAlert {
                        // A true answer retries the whole download. Any other answer leaves the
                        // progress bar visible, so buttons keep ignoring taps.
                        if (it)
                            downloadData()
                    }
                }
            }

        })
    }

    /**
     * Reads highlights on every call, so the page count and images always follow the current list.
     */
    private inner class HomePagerAdapter : PagerAdapter(), View.OnClickListener {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = LayoutInflater.from(context).inflate(R.layout.cell_image_pager, container, false).apply {
                setOnClickListener(this@HomePagerAdapter)
            }

            // The inflated root must be an ImageButton, or this cast throws.
            requestBuilder.load(highlights[position].picUrl).into(image as ImageButton)

            container.addView(image)

            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Each page's key object is its own view, so matching is by identity.
         */
        override fun isViewFromObject(view: View, `object`: Any)= view == `object`

        override fun getCount()= highlights.size

        override fun onClick(v: View?) {
            if (v == null)
                return

            // The link comes from the pager's current item. On page 2, for example, this opens
            // highlights[2].linkUrl.
            val uri = Uri.parse(highlights[with (this@HomeFragment.requireView()) { findViewById<ViewPager>(R.id.viewPager).currentItem }].linkUrl)

            try {
                CustomTabsIntent.Builder().apply {
                    setToolbarColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                }.build().launchUrl(this@HomeFragment.context, uri)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

    }
}
