/*
 * Shows the signed-in user's own reviews in three tabs (food, attraction, hotel), each with its
 * own list, next page number and end flag held in fields of the fragment. Selecting a tab drops
 * any awaited request, then either shows that tab's stored list or shows a loading state and calls
 * downloadData. downloadData builds a paged request from the stored user id and Facebook id and
 * enqueues it; the answer is appended to the selected tab's list and the adapter is told which
 * range was inserted. The adapter keeps no data of its own: it reads whichever list selectedTab
 * points at, and asks for the next page when rows near the end are bound. Row taps go to the
 * attached context when it implements ReviewTabFragmentDelegate.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.TabReview
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.animateTransitionUpFadeIn
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Call
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ReviewTabFragment : Fragment(), TabLayout.OnTabSelectedListener {
    /**
     * Set in onAttach only when the context implements the interface; while null, row taps do
     * nothing.
     */
    private var delegateTab : ReviewTabFragmentDelegate? = null
    interface ReviewTabFragmentDelegate {
        /**
         * sender is the TabLayout's selected position at the time of the tap, so 0, 1 or 2 in the
         * same order as selectedTab.
         */
        fun reviewDidSelectReview(sender: Int, tabReview: TabReview)
    }

    /**
     * One client per fragment, so onStop's cancelAll on its dispatcher reaches only the requests
     * this fragment made.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * The quoted 'Z' is matched as a plain letter, so the stamp is read in the device's time zone;
     * onBindViewHolder subtracts the zone offset to make up for it.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    /**
     * Built once in onCreate with a cross-fade and reused for every row's thumbnail; onCreate runs
     * before any view exists, so it is set before the first bind.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    /**
     * Index of the shown tab: 0 food, 1 attraction, 2 hotel, and -1 when onTabSelected gets a null
     * tab. Any value outside 0..2 means no list, no rows and no request. The field outlives the
     * view, so onViewCreated reselects it.
     */
    internal var selectedTab = 0
    /**
     * The lists only grow: each answer makes a new list with plus, and nothing shown here empties
     * them.
     */
    internal var foodReviews : List<TabReview> = listOf()
    internal var attractionReviews : List<TabReview> = listOf()
    internal var hotelReviews : List<TabReview> = listOf()
    /**
     * Keeps downloadData from starting a second request while one is awaited. Set just before
     * enqueue; cleared by the answer, a tab change and onStop.
     */
    internal var isDownloading = false
    // The page request whose answer is awaited; the answer to any other is stale and dropped.
    private var pageCall: Call? = null
    /**
     * The next page to ask for, counting from 1; it moves on only when an answer arrives.
     */
    internal var foodPage = 1
    internal var attractionPage = 1
    internal var hotelPage = 1
    /**
     * Set when a page brings fewer than Constant.MAX_LIST_SIZE items. While true, binding rows no
     * longer asks for more.
     */
    internal var isEndOfFoodList = false
    internal var isEndOfAttractionList = false
    internal var isEndOfHotelList = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The safe cast leaves the delegate null for a context that does not implement the
        // interface, with no exception.
        delegateTab = context as? ReviewTabFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestBuilder = Glide.with(this).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_review_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clears the title held in the activity's shared view model while this screen shows.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null

        // Tabs are added in this order, so a tab's position equals the selectedTab index used by
        // every when below. A new view gets a fresh TabLayout, so the tabs are added each time the
        // view is made.
        addTab(R.string.tab_food_review, R.drawable.tab_left)
        addTab(R.string.tab_attraction_review, R.drawable.tab_center)
        addTab(R.string.tab_hotel_review, R.drawable.tab_right)
        // The listener is attached only after the tabs are added, so the first tab's automatic
        // selection reports nothing here.
        view.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)
        val tab = view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(selectedTab)
        if (tab != null) {
            // For index 0 the first tab is already selected, so select() reaches only the empty
            // onTabReselected; the explicit onTabSelected call below then starts the load.
            tab.select()
            val selectedList = when (selectedTab) {
                0 -> foodReviews
                1 -> attractionReviews
                2 -> hotelReviews
                else -> null
            }
            if (selectedList != null) {
                if (selectedList.isEmpty()) {
                    onTabSelected(tab)
                }
                else {
                    // The stored list is shown as it is: no loading label, no spinner and no new
                    // request.
                    view.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
                    view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                }
            }
        }

        // The adapter is attached after the tab setup, so the adapter?. calls made by
        // onTabSelected above do nothing yet; the new adapter reads the current list at its first
        // layout.
        view.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            adapter = ReviewTabAdapter()
        }
    }

    override fun onStop() {
        // Pending requests are cancelled when the fragment stops, so callbacks that touch the view
        // do not run after it is gone. A cancelled call never reports back, and an answer already
        // on its way is dropped, so the in-flight flag is cleared here.
        okHttpClient.dispatcher().cancelAll()
        pageCall = null
        isDownloading = false
        super.onStop()
    }

    /**
     * Builds a tab from tab_layout; the title and background are set only when that layout's root
     * is a TextView, otherwise the tab shows neither.
     */
    private fun addTab(title: Int, resId: Int) {
        val tab = requireView().findViewById<TabLayout>(R.id.tabLayout).newTab()
        tab.setCustomView(R.layout.tab_layout)
        (tab.customView as? TextView)?.let {
            it.setText(title)
            it.setBackgroundResource(resId)
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(tab)
    }

    /**
     * Sends no request while one is awaited. Without a stored user id it shows the tab's own empty
     * message, hides the spinner and returns before any network call, leaving isDownloading false.
     */
    internal fun downloadData() {
        when {
            isDownloading -> return
            !PreferenceManager.getDefaultSharedPreferences(context).contains(Constant.Preference.USER_ID) -> {
                val view = requireView().findViewById<TextView>(R.id.textViewEmpty)
                val text = when (selectedTab) {
                    0 -> getString(R.string.review_empty_food)
                    1 -> getString(R.string.review_empty_attraction)
                    2 -> getString(R.string.review_empty_hotel)
                    else -> null
                }
                // For a selectedTab outside 0..2 the text is null, so the label shows nothing.
                view.text = text

                requireView().findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                return
            }
        }

        // Each tab has its own endpoint. A selectedTab outside 0..2 gives null, so nothing is sent
        // and isDownloading stays false.
        val urlBuilder = when (selectedTab) {
            0 -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_GET_USER_RESTAURANT_REVIEWS).toString())?.newBuilder()
            1 -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_GET_USER_ATTRACTION_REVIEWS).toString())?.newBuilder()
            2 -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_GET_USER_HOTEL_REVIEWS).toString())?.newBuilder()
            else -> null
        }
        urlBuilder?.let { urlBuilder ->
            val requestBuilder = Request.Builder()
            PreferenceManager.getDefaultSharedPreferences(context).let {
                // The contains check above means the stored id is present, so the -1 default is
                // not used here.
                urlBuilder.addQueryParameter("user_id", it.getInt(Constant.Preference.USER_ID, -1).toString())
                urlBuilder.addQueryParameter("fb_id", it.getString(Constant.Preference.FACEBOOK_ID, null))
            }
            val page = when (selectedTab) {
                0 -> foodPage
                1 -> attractionPage
                2 -> hotelPage
                else -> null
            }
            page?.let {
                // With foodPage at 2 on the food tab, the URL ends with page=2 after user_id and
                // fb_id.
                urlBuilder.addQueryParameter("page", it.toString())
            }
            val request = requestBuilder.url(urlBuilder.build()).build()
            // The flag is raised and the call recorded before enqueue, so the identity check in
            // the callback can recognise this call's answer.
            isDownloading = true
            val call = okHttpClient.newCall(request)
            pageCall = call
            call.enqueue(object : OkHttpCallback() {
                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?,
                                        resultArray: JSONArray?) {
                    // The answer for a tab left since the request is dropped.
                    if (call !== pageCall) return
                    if (success && resultArray != null) {
                        // Gson turns the JSON array into TabReview items; the TypeToken keeps the
                        // List's element type.
                        val list : List<TabReview> = Gson().fromJson(resultArray.toString(),
                            object : TypeToken<List<TabReview>>() {}.type)
                        // The result is stored under the selected tab, which is still the one
                        // that made the request: a tab switch drops the answer.
                        when (selectedTab) {
                            0 -> {
                                // The page moves on even when the page was empty; the end flag
                                // then holds any further paging.
                                foodPage += 1
                                // The old size is where the new rows start: with 20 stored and 20
                                // received, rows 20 to 39 are reported as inserted.
                                val start = foodReviews.size
                                foodReviews = foodReviews.plus(list)
                                // A full page leaves the flag false, so binding near the end asks
                                // for the next page; a short page, even an empty one, ends the
                                // list.
                                isEndOfFoodList = list.size < Constant.MAX_LIST_SIZE

                                if (list.isNotEmpty()) {
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
                                        it.adapter?.notifyItemRangeInserted(start, list.size)
                                    }
                                }
                                // With nothing stored after the answer, the label stays visible,
                                // since onTabSelected showed it, and its text changes from loading
                                // to the tab's empty message.
                                if (foodReviews.isEmpty())
                                    requireView().findViewById<TextView>(R.id.textViewEmpty)
                                        .setText(R.string.review_empty_food)
                                else requireView().findViewById<TextView>(R.id.textViewEmpty).visibility =
                                    View.INVISIBLE
                            }
                            1 -> {
                                attractionPage += 1
                                val start = attractionReviews.size
                                attractionReviews = attractionReviews.plus(list)
                                isEndOfAttractionList = list.size < Constant.MAX_LIST_SIZE
                                if (list.isNotEmpty()) {
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
                                        it.adapter?.notifyItemRangeInserted(start, list.size)
                                    }
                                }
                                if (attractionReviews.isEmpty())
                                    requireView().findViewById<TextView>(R.id.textViewEmpty)
                                        .setText(R.string.review_empty_attraction)
                                else requireView().findViewById<TextView>(R.id.textViewEmpty).visibility =
                                    View.INVISIBLE
                            }
                            2 -> {
                                hotelPage += 1
                                val start = hotelReviews.size
                                hotelReviews = hotelReviews.plus(list)
                                isEndOfHotelList = list.size < Constant.MAX_LIST_SIZE
                                if (list.isNotEmpty()) {
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
                                        it.adapter?.notifyItemRangeInserted(start, list.size)
                                    }
                                }
                                if (hotelReviews.isEmpty())
                                    requireView().findViewById<TextView>(R.id.textViewEmpty)
                                        .setText(R.string.review_empty_hotel)
                                else requireView().findViewById<TextView>(R.id.textViewEmpty).visibility =
                                    View.INVISIBLE
                            }
                        }
                        // The spinner is hidden only on success; a failure leaves it while the
                        // error alert is shown.
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    }
                    else presentRequestErrorAlert { if (it) downloadData() }
                    // Cleared on both success and failure; the alert's callback calls downloadData
                    // again when it is passed true.
                    isDownloading = false
                }
            })
        }
    }
    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab gives -1, which matches no list, so nothing below runs.
        selectedTab = tab?.position ?: -1
        // The page request of the tab left is dropped, so the new tab can load its own.
        pageCall = null
        isDownloading = false
        val selectedList = when (selectedTab) {
            0 -> foodReviews
            1 -> attractionReviews
            2 -> hotelReviews
            else -> null
        }
        if (selectedList != null) {
            if (selectedList.isEmpty()) {
                // notifyDataSetChanged makes the adapter drop the rows of the tab left, because
                // getItemCount now reads this tab's empty list; downloadData then fills it.
                requireView().findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_loading)
                requireView().findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                downloadData()
            } else {
                requireView().findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                // A stored list is shown again from the start of the stored list with no new
                // request; later pages still come from binding near the end.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                requireView().findViewById<RecyclerView>(R.id.recyclerView).animateTransitionUpFadeIn()
            }
        }
    }

    /**
     * Tapping the current tab again does nothing, so there is no way to refresh from here.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /**
     * Counts and binds rows from the fragment's list for selectedTab, so every change of
     * selectedTab or of a list must be followed by a notify call on this adapter.
     */
    private inner class ReviewTabAdapter : RecyclerView.Adapter<ReviewTabAdapter.ViewHolder>() {
        /**
         * Each holder is also the Glide listener for its own thumbnail, so it can hide its own
         * spinner when the load ends.
         */
        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
            , RequestListener<Drawable>, View.OnClickListener {
            val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
            val thumbnail = itemView.findViewById<ImageView>(R.id.imageViewThumbnail)
            val name = itemView.findViewById<TextView>(R.id.textViewName)
            val rating = itemView.findViewById<TextView>(R.id.textViewRating)
            val address = itemView.findViewById<TextView>(R.id.textViewAddress)
            val ratingBar = itemView.findViewById<RatingBar>(R.id.ratingBar)
            val date = itemView.findViewById<TextView>(R.id.textViewDate)
            val review = itemView.findViewById<TextView>(R.id.textViewReview)

            init {
                view.setOnClickListener(this)
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                      isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide go on to set the error result on the target itself.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                         dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide put the image into the ImageView as usual.
                return false
            }

            override fun onClick(v: View?) {
                val selectedList = when (selectedTab) {
                    0 -> foodReviews
                    1 -> attractionReviews
                    2 -> hotelReviews
                    else -> null
                }
                selectedList?.let {
                    delegateTab?.let { delegate ->
                        // A row with no position (a change not yet laid out) selects nothing.
                        val review = selectedList.getOrNull(adapterPosition) ?: return
                        // The review is looked up in the list for selectedTab, and the position
                        // sent comes from the TabLayout; after onTabSelected both point at the
                        // same tab.
                        delegate.reviewDidSelectReview(requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition, review)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Uses the fragment's layoutInflater, not one taken from the parent's context.
            return ViewHolder(layoutInflater.inflate(R.layout.cell_review_tab_fragment, parent, false))
        }

        override fun getItemCount() = when (selectedTab) {
            0 -> foodReviews.size
            1 -> attractionReviews.size
            2 -> hotelReviews.size
            else -> 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = when (selectedTab) {
                // Rows exist only up to the counts already reported, so position stays within the
                // selected list.
                0 -> foodReviews[position]
                1 -> attractionReviews[position]
                2 -> hotelReviews[position]
                else -> null
            }
            data?.let {
                holder.progressBar.visibility = View.VISIBLE
                // Each bind starts a new load into the thumbnail, which takes the place of any
                // load still running for a recycled row; the spinner shows until the listener
                // fires.
                requestBuilder.load(data.coverPic).listener(holder).into(holder.thumbnail)
                holder.name.text = data.name
                holder.rating.text = data.rate
                holder.address.text = data.address
                // A rating that is not a number shows as zero stars.
                holder.ratingBar.rating = data.rating.toFloatOrNull() ?: 0f
                val diff = try {
                    val now = System.currentTimeMillis()
                    val parsed = formatter.parse(data.createdAt)
                    // At UTC+8, a stamp made just now is read eight hours early, so now minus it
                    // is 8 h; taking off ZONE_OFFSET of 8 h gives about 0. A stamp that fails to
                    // parse gives 0 ms.
                    now - parsed.time - Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                }
                catch (_: Exception) { 0L }
                // The largest whole unit is shown, each convert rounding down: 5,400,000 ms is 0
                // days and 1 hour, so the hour format with 1 is used.
                val dDay = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
                if (dDay < 1) {
                    val dHour = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
                    if (dHour < 1) {
                        val dMin = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
                        if (dMin < 1) {
                            val dSec = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS)
                            holder.date.text = getString(R.string.format_date_second, dSec)
                        }
                        else holder.date.text = getString(R.string.format_date_minute, dMin)
                    }
                    else holder.date.text = getString(R.string.format_date_hour, dHour)
                }
                else holder.date.text = getString(R.string.format_date_day, dDay)
                holder.review.text = data.text
            }
            when {
                // Paging is skipped when the tab's list has ended or selectedTab is outside 0..2.
                when (selectedTab) {
                    0 -> isEndOfFoodList
                    1 -> isEndOfAttractionList
                    2 -> isEndOfHotelList
                    else -> true
                } -> {}
                // Asks for the next page once the bound row lies within the last screenful: with
                // 20 rows and 6 child views, position 15 onward triggers, and downloadData's
                // in-flight guard stops repeats.
                position > itemCount - requireView().findViewById<RecyclerView>(R.id.recyclerView).run { childCount } -> {
                    downloadData()
                }
            }
        }
    }
}
