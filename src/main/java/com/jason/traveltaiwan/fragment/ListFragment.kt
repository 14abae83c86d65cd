/*
 * Shows a paged list of places near the location held in the activity's view model, fetched from a
 * web service chosen by the destination argument, and passes row taps to the host through a
 * delegate. On view creation the fragment sets the shared view model title from its destination
 * and sender arguments, then either starts the first download or shows items it already holds.
 * downloadItems appends each parsed page to items and tells the adapter which range was inserted.
 * The adapter binds rows from that same list and calls downloadItems again near the end, with
 * isDownloading blocking overlapping requests and isEndOfList stopping paging. onStop cancels the
 * client's pending calls.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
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
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.ListItem
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ListFragment : Fragment() {

    /**
     * Implemented by the host context; taps are reported with the fragment's destination id as the
     * sender.
     */
    interface ListFragmentDelegate {
        fun listDidSelectItem(sender: Int, item: ListItem)
    }

    /**
     * One client per fragment, so onStop can cancel this fragment's calls through its dispatcher
     * without touching other clients.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * The quoted 'Z' is matched as literal text, so dates parse in the default time zone;
     * onBindViewHolder subtracts the zone offset to correct for this.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    /**
     * Built in onCreate, before any row can be bound; the thumbnail request only cross-fades.
     */
    private lateinit var thumbnailRequestBuilder: RequestBuilder<Drawable>
    private lateinit var profileRequestBuilder: RequestBuilder<Drawable>

    /**
     * Resource id of one of the three main fragments; it picks both the title and the endpoint.
     * With no argument it stays 0, the title becomes null and downloadItems sends no request.
     */
    private var destination: Int = 0

    private var delegate: ListFragmentDelegate? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A safe cast: a context that does not implement the delegate gives null, and taps are
        // then ignored.
        delegate = context as? ListFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            destination = it.getInt("com.jason.traveltaiwan.DESTINATION")
        }

        thumbnailRequestBuilder = Glide.with(this)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())

        // 22dp converted to pixels for the screen density, e.g. 22 × 2.0 = 44 px; toInt drops any
        // fraction.
        val thumbnailRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, resources.displayMetrics).toInt()

        // Profile images are center-cropped before their corners are rounded, with a margin of 0.
        profileRequestBuilder = Glide.with(this)
                .asDrawable()
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(thumbnailRadius, 0)))
                .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title reads as the sender's category near the destination's category. Any pair not
        // listed, including sender equal to destination, clears the title to null. Nothing is set
        // when arguments or the view model are missing.
        arguments?.let {
            val sender = it.getInt("com.jason.traveltaiwan.SENDER")
            activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.let { title ->
                when (destination) {
                    R.id.mainAttractionFragment -> {
                        title.value = when (sender) {
                            R.id.mainHotelFragment -> getString(R.string.format_list_title, getString(R.string.list_hotel), getString(R.string.detail_near_attraction))
                            R.id.mainFoodFragment -> getString(R.string.format_list_title, getString(R.string.list_food), getString(R.string.detail_near_attraction))
                            else -> {
                                null
                            }
                        }
                    }
                    R.id.mainHotelFragment -> {
                        title.value = when (sender) {
                            R.id.mainAttractionFragment -> getString(R.string.format_list_title, getString(R.string.list_attraction), getString(R.string.detail_near_hotel))
                            R.id.mainFoodFragment -> getString(R.string.format_list_title, getString(R.string.list_food), getString(R.string.detail_near_hotel))
                            else -> {
                                null
                            }
                        }
                    }
                    R.id.mainFoodFragment -> {
                        title.value = when (sender) {
                            R.id.mainAttractionFragment -> getString(R.string.format_list_title, getString(R.string.list_attraction), getString(R.string.detail_near_food))
                            R.id.mainHotelFragment -> getString(R.string.format_list_title, getString(R.string.list_hotel), getString(R.string.detail_near_food))
                            else -> {
                                null
                            }
                        }
                    }
                    else -> {
                        title.value = null
                    }
                }
            }
        }

        // A new adapter is made for each new view, but it reads the fragment's items, so rows kept
        // from an earlier view reappear without a new request.
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = ListAdapter()

        // With no items, the progress bar and empty label stay visible until the first response.
        // Otherwise both are hidden because the rows are already there.
        if (items.isEmpty()) {
            downloadItems()
        } else {
            view.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        }
    }

    override fun onStop() {
        // Cancels every queued or running call made by this fragment's client when it stops.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    /**
     * Starts at 1 and advances only after a successful response, so a failed page is retried with
     * the same number.
     */
    internal var page = 1
    /**
     * Grows page by page; += on a read-only list builds a new list rather than changing the old
     * one.
     */
    internal var items = listOf<ListItem>()
    /**
     * Set before a request is enqueued and cleared once its response is handled; calls made in
     * between return at once.
     */
    internal var isDownloading = false
    /**
     * True once a page comes back shorter than Constant.MAX_LIST_SIZE.
     */
    internal var isEndOfList = false

    /**
     * Builds the endpoint URL for destination and adds location and page parameters before
     * enqueuing. If no location is known, x and y are left out and the other parameters are still
     * sent.
     */
    internal fun downloadItems() {
        if (isDownloading) {
            return
        }

        val url = when (destination) {
            R.id.mainAttractionFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_SPOTS).toString())?.newBuilder()
            R.id.mainHotelFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_HOTELS).toString())?.newBuilder()
            R.id.mainFoodFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_RES).toString())?.newBuilder()
            else -> null
        }

        url?.let { builder ->
            val request = Request.Builder()

            activity?.getViewModel(MainActivity.ViewModel::class.java)?.location?.value?.let {
                builder.addQueryParameter("x", it.latitude.toString())
                builder.addQueryParameter("y", it.longitude.toString())
            }
            builder.addQueryParameter("dis", "5")
            builder.addQueryParameter("order_way", "dis")
            builder.addQueryParameter("page", page.toString())
            request.url(builder.build())

            // Set only when a URL exists, so an unknown destination never leaves the flag stuck at
            // true.
            isDownloading = true

            okHttpClient.newCall(request.build()).enqueue(object : OkHttpCallback() {

                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    // A successful response that carries an object rather than an array is handled
                    // like a failure and leads to the retry prompt.
                    if (success && resultArray != null) {
                        page++

                        val items: List<ListItem> = Gson().fromJson(resultArray.toString(), object : TypeToken<List<ListItem>>() {}.type)
                        // Taken before the append so the inserted range starts at the old end,
                        // e.g. 20 held plus 20 new gives notifyItemRangeInserted(20, 20).
                        val previousSize = this@ListFragment.items.size
                        this@ListFragment.items += items

                        // Compares only the new page, so a short page, including an empty one,
                        // stops further paging.
                        isEndOfList = items.size < Constant.MAX_LIST_SIZE

                        if (items.isNotEmpty()) {
                            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemRangeInserted(previousSize, items.size)
                        }

                        // Checks the whole list: an empty first page shows the empty-data label,
                        // and any other result hides it.
                        if (this@ListFragment.items.isEmpty()) {
                            view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_empty_data)
                        } else {
                            view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
                        }

                        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                    } else {
                        // On failure an alert is shown, and a true result starts the same page
                        // again.
                        presentRequestErrorAlert { result ->
                            if (result) {
                                downloadItems()
                            }
                        }
                    }

                    // Cleared in both branches so that a later scroll or retry can start a new
                    // request.
                    isDownloading = false
                }
            })
        }
    }

    /**
     * Binds items to rows and triggers the next page while the user scrolls.
     */
    private inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        /**
         * Serves as the row's click listener and as the Glide listener for its thumbnail, which
         * hides the row's progress bar.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, RequestListener<Drawable> {

            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

            val ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar)
            val profile: ImageView = itemView.findViewById(R.id.imageViewProfile)
            val thumbnail: ImageView = itemView.findViewById(R.id.imageViewThumbnail)

            val name: TextView = itemView.findViewById(R.id.textViewName)
            val rating: TextView = itemView.findViewById(R.id.textViewRating)
            val distance: TextView = itemView.findViewById(R.id.textViewDistance)
            val reviewCount: TextView = itemView.findViewById(R.id.textViewReviewCount)
            val address: TextView = itemView.findViewById(R.id.textViewAddress)
            val reviewer: TextView = itemView.findViewById(R.id.textViewReviewer)
            val date: TextView = itemView.findViewById(R.id.textViewDate)
            val review: TextView = itemView.findViewById(R.id.textViewReview)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // adapterPosition indexes straight into items, which matches the positions the
                // adapter was told about.
                delegate?.listDidSelectItem(destination, items[this.adapterPosition])
            }

            /**
             * Returning false lets Glide go on with its default handling of the target.
             */
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.cell_list_fragment, group, false))
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Shown until the thumbnail listener hides it; the profile image load has no listener.
            holder.progressBar.visibility = View.VISIBLE

            thumbnailRequestBuilder.load(item.coverPic).listener(holder).into(holder.thumbnail)

            profileRequestBuilder.load(item.reivewUserHeadUrl).into(holder.profile)

            holder.ratingBar.rating = item.reivewUserRate.toFloat()
            holder.name.text = item.name
            holder.rating.text = item.rate
            // Values above 1 are shown as kilometres, others as whole metres, e.g. 0.35 gives 350
            // and exactly 1.0 gives 1000 metres.
            holder.distance.text = if (item.distance > 1) getString(R.string.format_distance_kilometer, item.distance) else getString(R.string.format_distance_meter, (item.distance * 1000).toInt())
            holder.reviewCount.text = getString(R.string.format_review_count, item.reviewSize)
            holder.address.text = item.address
            holder.reviewer.text = item.reivewUserName

            val interval: Long = try {
                // Now minus the parsed time minus the zone offset. Any parse failure gives 0,
                // which is shown as 0 seconds.
                System.currentTimeMillis() - formatter.parse(item.reivewCreateDate).time - Calendar.getInstance().get(Calendar.ZONE_OFFSET)
            } catch (error: Exception) {
                0
            }

            // Chooses the largest whole unit, truncating, e.g. 90 minutes is 5,400,000 ms: 0 days,
            // then 1 hour, so the hour format shows 1.
            val days = TimeUnit.DAYS.convert(interval, TimeUnit.MILLISECONDS)
            if (days < 1) {

                val hours = TimeUnit.HOURS.convert(interval, TimeUnit.MILLISECONDS)
                if (hours < 1) {

                    val minutes = TimeUnit.MINUTES.convert(interval, TimeUnit.MILLISECONDS)
                    if (minutes < 1) {

                        val seconds = TimeUnit.SECONDS.convert(interval, TimeUnit.MILLISECONDS)
                        holder.date.text = getString(R.string.format_date_second, seconds)

                    } else {
                        holder.date.text = getString(R.string.format_date_minute, minutes)
                    }

                } else {
                    holder.date.text = getString(R.string.format_date_hour, hours)
                }

            } else {
                holder.date.text = getString(R.string.format_date_day, days)
            }

            holder.review.text = item.reivewContent

            // Load the next page once the bound row is within the last screenful of items
            if (!isEndOfList) {
                // Item count minus visible children, e.g. 40 items and 8 children give 32, so
                // binding rows 33 to 39 asks for more. Repeat calls during a request are dropped
                // by isDownloading.
                val threshold = this.itemCount.minus(view!!.findViewById<RecyclerView>(R.id.recyclerView).childCount)
                if (position > threshold) {
                    downloadItems()
                }
            }
        }
    }
}
