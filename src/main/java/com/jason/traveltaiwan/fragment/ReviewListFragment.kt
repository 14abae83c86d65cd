/*
 * Shows a paged list of reviews for one restaurant, spot or hotel, fetched from a web service and
 * appended to a RecyclerView. The sender argument picks the endpoint and its id parameter, and the
 * chosen Order supplies order_way. Binding a row near the end of the list calls downloadData for
 * the next page, and each good answer advances page, appends to reviews and notifies the adapter.
 * Picking another order in OrderWindow clears reviews, resets page to 1 and asks again, while
 * pageCall lets answers to replaced requests be dropped.
 */
package com.jason.traveltaiwan.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.jason.traveltaiwan.model.Order
import com.jason.traveltaiwan.model.Review
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.OrderWindow
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import okhttp3.Call
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ReviewListFragment : Fragment(), OrderWindow.OrderWindowDelegate {

    /**
     * This fragment has its own client, so the cancelAll in onStop reaches only this fragment's
     * requests.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * The 'Z' is a literal, so parsed times are read in the device zone, which is why binding
     * subtracts the zone offset.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    /**
     * The destination id read from arguments. It is 0 when the argument is absent, and then
     * downloadData matches no endpoint and sends nothing.
     */
    private var sender = 0
    /**
     * Kept across view recreation, so onViewCreated can skip the first download when rows are
     * already held.
     */
    var reviews = listOf<Review>()
    /**
     * True from enqueue until the answer is handled or onStop clears it.
     */
    var isDownloading = false
    // The page request whose answer is awaited; the answer to any other is stale and dropped.
    private var pageCall: Call? = null
    /**
     * Recomputed on every good answer. While it is true, binding stops asking for more pages.
     */
    var isEndOfList = false
    /**
     * The next page to ask for, starting at 1. It advances only on success, so a retry repeats the
     * same page.
     */
    var page = 1
    /**
     * The image loader is set up once in onCreate and reused by every row.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    /**
     * Held so orderDidSelect can show the chosen order's name as the item title. It is null until
     * the menu is created.
     */
    private var menuOrder: MenuItem? = null
    private lateinit var orders: List<Order>
    /**
     * Starts as the first order, whose key is "1".
     */
    private lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never called and the order item never appears.
        setHasOptionsMenu(true)
        arguments?.let {
            sender = it.getInt("com.jason.traveltaiwan.SENDER")
        }
        orders = listOf(
                Order(getString(R.string.order_newest), "1"),
                Order(getString(R.string.order_oldest), "2"),
                Order(getString(R.string.order_highest_rating), "3"),
                Order(getString(R.string.order_lowest_rating), "4")
        )
        order = orders.first()
        // Converts 22dp to pixels. On a display with density 3 this gives 66.
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics).toInt()
        requestBuilder = Glide.with(this)
                .asDrawable()
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(cornerRadius, 0)))
                .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_review_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null
        // The adapter reads reviews directly, so a new one on each view creation shows the rows
        // already held.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = ReviewListAdapter()
        // On first creation the list is fetched. When the view is rebuilt with rows held, only the
        // spinner is hidden.
        if (reviews.isEmpty()) {
            downloadData()
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        }
    }

    override fun onStop() {
        okHttpClient.dispatcher().cancelAll()
        // A cancelled call never answers, and an answer already on its way is dropped, so the
        // page can be asked for again.
        pageCall = null
        isDownloading = false
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_review_list, menu)
        menuOrder = menu?.findItem(R.id.menu_order)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item !== null && item.itemId == R.id.menu_order) {
            context?.let {
                val orderWindow = OrderWindow(it, this, orders)
                // OrderWindow gets this fragment as its delegate and reports the pick through
                // orderDidSelect.
                orderWindow.showAtLocation(view, Gravity.END or Gravity.TOP, 0, 0)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun downloadData() {
        // Only one request at a time. Both scrolling binds and retry can call this repeatedly. A
        // first page, asked for by an order change, always goes and takes the place of the
        // request in flight.
        if (isDownloading && page > 1) return
        // An unknown sender yields null, so no request is built.
        when (sender) {
            R.id.mainFoodFragment -> Constant.Service.standard(Constant.Service.PATH_GET_RESTAURANT_REVIEWS).toString()
            R.id.mainAttractionFragment -> Constant.Service.standard(Constant.Service.PATH_GET_SPOTS_REVIEWS).toString()
            R.id.mainHotelFragment -> Constant.Service.standard(Constant.Service.PATH_GET_HOTELS_REVIEWS).toString()
            else -> null
        }?.let { HttpUrl.parse(it) }?.run {
            val builder = newBuilder()
            val requestBuilder = Request.Builder()
            when (sender) {
                R.id.mainFoodFragment -> "restaurant_id"
                R.id.mainAttractionFragment -> "spot_id"
                R.id.mainHotelFragment -> "hotel_id"
                else -> null
            }?.let {
                // The item id comes from EXTRA_UID and is -1 when it is missing.
                builder.addQueryParameter(it, (arguments?.getInt(Intent.EXTRA_UID, -1) ?: -1).toString())
            }
            builder.addQueryParameter("order_way", order.key)
            builder.addQueryParameter("page", page.toString())
            val request = requestBuilder.url(builder.build()).build()
            // Set before enqueue so binds arriving meanwhile are held off by the guard.
            isDownloading = true
            val call = okHttpClient.newCall(request)
            pageCall = call
            call.enqueue(object : OkHttpCallback() {
                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    // The answer for an order since replaced is dropped.
                    if (call !== pageCall) return
                    when {
                        success && resultArray !== null -> {
                            // Incremented before parsing, so the next bind-triggered load asks for
                            // the following page.
                            page++
                            val items = Gson().fromJson<List<Review>>(resultArray.toString(), object : TypeToken<List<Review>>() {}.type)
                            val oldItemCount = reviews.size
                            reviews += items
                            // A page shorter than 20 items is the last one
                            isEndOfList = items.size < Constant.MAX_LIST_SIZE
                            if (items.isNotEmpty()) {
                                // The inserted range starts at the old size. For example, 20 held
                                // and 15 new means 15 rows inserted at position 20.
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemRangeInserted(oldItemCount, items.size)
                            }
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        }
                        else -> presentRequestErrorAlert { if (it) downloadData() }
                    }
                    // Cleared on both paths. On the error path this runs before the alert is
                    // answered, so the retry passes the guard.
                    isDownloading = false
                }
            })
        }
    }

    override fun orderDidSelect(order: Order) {
        // Choosing the order already shown does nothing.
        if (this.order != order) {
            reviews = emptyList()
            this.order = order
            // The adapter is told the list is empty before the new first page arrives.
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            menuOrder?.title = order.name
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // Page 1 bypasses the guard in downloadData, so the new request replaces any in flight
            // and the old answer is dropped.
            page = 1
            downloadData()
        }
    }

    private inner class ReviewListAdapter : RecyclerView.Adapter<ReviewListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(layoutInflater.inflate(R.layout.cell_review_list_fragment, group, false))

        override fun getItemCount(): Int = reviews.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            reviews[position].run {

                with (holder) {
                    progressBar.visibility = View.VISIBLE
                    // The holder is the Glide listener and hides its own spinner when the photo
                    // loads or fails.
                    requestBuilder.load(authorPhotoUrl).listener(this).into(profile)
                    reviewer.text = authorName
                    // A rating that is not a number shows zero stars.
                    ratingBar.rating = rating.toFloatOrNull() ?: .0f
                    reviewCount.text = getString(R.string.format_review_count, reviewNum)
                    // Server timestamps are in UTC; shift by the local zone offset
                    val diff = try {
                        // If parsing fails, the difference is 0 and the row shows the seconds
                        // format with 0.
                        System.currentTimeMillis() - formatter.parse(createdAt).time - Calendar.getInstance()[Calendar.ZONE_OFFSET]
                    } catch (e: Exception) { 0L }
                    when {
                        // TimeUnit.convert truncates. For example, 90 minutes gives 0 days and 1
                        // hour, so the hour format shows 1. Likewise, 59,999 ms gives 0 minutes,
                        // so 59 seconds is shown.
                        DAYS.convert(diff, MILLISECONDS) < 1.0f -> when {
                            HOURS.convert(diff, MILLISECONDS) < 1.0f -> when {
                                MINUTES.convert(diff, MILLISECONDS) < 1.0f -> date.text = getString(R.string.format_date_second, SECONDS.convert(diff, MILLISECONDS))
                                else -> date.text = getString(R.string.format_date_minute, MINUTES.convert(diff, MILLISECONDS))
                            }
                            else -> date.text = getString(R.string.format_date_hour, HOURS.convert(diff, MILLISECONDS))
                        }
                        else -> date.text = getString(R.string.format_date_day, DAYS.convert(diff, MILLISECONDS))
                    }
                    this.review.text = text
                }

                // Asks for more rows when a bind lands within one screen of the end. With 40 items
                // and 8 children on screen, binding position 33 or later loads the next page, and
                // the guard in downloadData stops repeat requests.
                if (!isEndOfList) {
                    val lastVisiblePosition = itemCount - requireView().findViewById<RecyclerView>(R.id.recyclerView).childCount
                    if (position > lastVisiblePosition) {
                        downloadData()
                    }
                }
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), RequestListener<Drawable> {
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val profile: ImageView = itemView.findViewById(R.id.imageViewProfile)
            val reviewer: TextView = itemView.findViewById(R.id.textViewReviewer)
            val ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar)
            val reviewCount: TextView = itemView.findViewById(R.id.textViewReviewCount)
            val date: TextView = itemView.findViewById(R.id.textViewDate)
            val review: TextView = itemView.findViewById(R.id.textViewReview)

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide go on to update the target itself.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Returning false lets Glide still set the loaded drawable into the image view.
                progressBar.visibility = View.INVISIBLE
                return false
            }

        }

    }

}
