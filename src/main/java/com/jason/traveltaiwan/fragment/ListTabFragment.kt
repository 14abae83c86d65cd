/*
 * Shows a paged list of places for one of three sections, chosen by the sender id passed in the
 * arguments, and lets the user filter it by distance or county, by category and by sort order. On
 * first display the fragment loads cities, then counties, then category types, and finally the
 * first page of items. Each step starts the next from its success callback and offers a retry on
 * failure. Filter choices come back through the three popup window delegates, and each one resets
 * the list to page 1 and downloads again. The adapter reads the shared items list and asks for the
 * next page as rows near the end, while itemsCall, isDownloading and page keep the page loads in
 * order.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.jason.traveltaiwan.model.Category
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.model.ListItem
import com.jason.traveltaiwan.model.Order
import com.jason.traveltaiwan.utility.CategoryWindow
import com.jason.traveltaiwan.utility.DistanceWindow
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.OrderWindow
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import okhttp3.Call
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as click handler for the three filter buttons and as delegate for the windows they open;
 * sender, the filters, items and page live here so the adapter and the network callbacks share
 * them.
 */
class ListTabFragment : Fragment(), View.OnClickListener, DistanceWindow.DistanceWindowDelegate, CategoryWindow.CategoryWindowDelegate, OrderWindow.OrderWindowDelegate {

    /**
     * Implemented by the host context to hear which item was tapped; sender is passed back so one
     * host can tell the sections apart.
     */
    interface ListTabFragmentDelegate {
        fun listTabDidSelectItem(sender: Int, item: ListItem)
    }

    /**
     * Id of the section that opened this fragment, read from the arguments; it chooses the title,
     * the endpoints, the distance choices and the default distance.
     */
    private var sender = 0
    private var delegate: ListTabFragmentDelegate? = null
    /**
     * One client for every request here, so onStop can cancel them all through its dispatcher.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Both builders are made in onCreate, where Glide.with can take the fragment, and are reused
     * for every row.
     */
    private lateinit var thumbnailRequestBuilder: RequestBuilder<Drawable>
    private lateinit var profileRequestBuilder: RequestBuilder<Drawable>
    /**
     * Parses review dates; the trailing Z is a literal, so the text is read in the default time
     * zone and onBindViewHolder removes the zone offset afterward.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    /**
     * Set when a page came back shorter than Constant.MAX_LIST_SIZE, which stops the adapter from
     * asking for more.
     */
    internal var isEndOfList = false
    /**
     * True from sending a page request until its answer is handled; downloadItems uses it to
     * refuse pages after the first while one is in flight.
     */
    internal var isDownloading = false
    // The page request whose answer is awaited; the answer to any other is stale and dropped.
    private var itemsCall: Call? = null
    /**
     * Rows shown by the adapter; replaced by a new list on += and on each filter reset rather than
     * changed in place.
     */
    internal var items = listOf<ListItem>()
    internal lateinit var cities: List<City>
    /**
     * Radius in km sent as dis when no county is chosen; 5 by default, 1 for the food section.
     */
    private var distance = 5
    /**
     * City and county chosen in the distance window; while set, the county endpoints are used and
     * distance is not sent.
     */
    private var locationPair: Pair<City, County>? = null
    internal lateinit var categories: List<Category>
    private lateinit var category: Category
    private lateinit var orders: List<Order>
    private lateinit var order: Order
    /**
     * Next page to request, starting at 1; raised only after a page arrives and reset to 1 by each
     * filter change.
     */
    internal var page = 1

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Safe cast: a host that does not implement the delegate leaves it null, and row taps then
        // do nothing.
        delegate = context as? ListTabFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { sender = it.getInt("com.jason.traveltaiwan.SENDER") }
        // Cities and categories each start with one local entry built from a string resource, so
        // the windows can offer it without server data; downloaded entries are appended after it.
        cities = listOf(City(-1, getString(R.string.filter_distance_near)))
        categories = listOf(Category(0, getString(R.string.filter_category_all)))
        category = categories.first()
        // Each order key is the value sent as order_way; the first, distance order, is the
        // default.
        orders = listOf(Order(getString(R.string.order_distance), "dis"), Order(getString(R.string.order_rating), "rate"), Order(getString(R.string.order_review), "review_size"))
        order = orders.first()
        thumbnailRequestBuilder = Glide.with(this).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
        // Converts 22dp to pixels for the avatar corners; at a density of 2.0 that gives 44px.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics).toInt()
        profileRequestBuilder = Glide.with(this).asDrawable().transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(radius, 0))).transition(DrawableTransitionOptions.withCrossFade())
        // Food starts at 1 km, the smallest of its distance choices 1, 3, 5 and 10.
        if (sender == R.id.mainFoodFragment) distance = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Writes the section title into the activity's shared ViewModel; an unknown sender sets it
        // to null.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = when (sender) {
            R.id.mainAttractionFragment -> getString(R.string.title_attraction)
            R.id.mainFoodFragment -> getString(R.string.title_food)
            R.id.mainHotelFragment -> getString(R.string.title_hotel)
            else -> null
        }
        view.findViewById<Button>(R.id.buttonDistance).text = "${distance}Km"
        // The first category is the local all entry, so the button keeps its generic label until a
        // specific one is picked.
        view.findViewById<Button>(R.id.buttonCategory).text = if (category == categories.first()) getString(R.string.filter_category) else category.name
        view.findViewById<Button>(R.id.buttonOrder).text = order.name
        view.findViewById<Button>(R.id.buttonDistance).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonCategory).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonOrder).setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = ListTabAdapter()
        // Items outlive a rebuilt view while the fragment lives, so only an empty list starts the
        // load chain; otherwise the loading label and spinner are hidden at once.
        if (items.isEmpty()) downloadCities()
        else {
            view.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        }
    }

    override fun onStop() {
        // Cancels every pending request here, including any step of the cities-to-items chain.
        okHttpClient.dispatcher().cancelAll()
        // A cancelled call never answers, and an answer already on its way is dropped, so the
        // page can be asked for again.
        itemsCall = null
        isDownloading = false
        super.onStop()
    }

    override fun onClick(v: View?) {
        // Taps are ignored while the spinner shows, so filters cannot change during a first-page
        // load.
        if (view!!.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) return
        when (v?.id) {
            R.id.buttonDistance -> context?.run {
                // Food offers 1, 3, 5 and 10 km, other sections 5, 10 and 20; this window is
                // offset by minus the button width, the order window by plus it.
                DistanceWindow(this, this@ListTabFragment, cities, if (sender == R.id.mainFoodFragment) listOf(1, 3, 5, 10) else listOf(5, 10, 20)).showAtLocation(v, Gravity.TOP, -v!!.width, 0)
            }
            R.id.buttonCategory -> context?.run {
                CategoryWindow(this, this@ListTabFragment, categories).showAtLocation(v, Gravity.TOP, 0, 0)
            }
            R.id.buttonOrder -> context?.run {
                OrderWindow(this, this@ListTabFragment, orders).showAtLocation(v, Gravity.TOP, v!!.width, 0)
            }
        }
    }

    /**
     * First step of the load chain: appends the server's cities after the local entry, then
     * fetches counties; the error alert reruns this step when its callback reports true.
     */
    internal fun downloadCities() {
        val request = Request.Builder().apply {
            url(Constant.Service.standard(Constant.Service.PATH_CITIES))
        }.build()
        okHttpClient.newCall(request).enqueue(object : OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultArray != null) {
                    val items = Gson().fromJson<List<City>>(resultArray.toString(), object : TypeToken<List<City>>() {}.type)
                    // cities is a read-only list, so += builds a new list and reassigns the field.
                    cities += items
                    downloadCounties()
                }
                else presentRequestErrorAlert { if (it) downloadCities() }
            }
        })
    }

    internal fun downloadCounties() {
        val request = Request.Builder().apply {
            url(Constant.Service.standard(Constant.Service.PATH_COUNTIES))
        }.build()
        okHttpClient.newCall(request).enqueue(object : OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultArray != null) {
                    val items = Gson().fromJson<List<County>>(resultArray.toString(), object : TypeToken<List<County>>() {}.type)
                    // Every city, the local entry included, gets the same full county list headed
                    // by an entry built from the all-county string; the counties are not split by
                    // city here.
                    for (city in cities) {
                        city.counties = listOf(County(-1, 0, getString(R.string.filter_county_all))) + items
                    }
                    downloadTypes()
                }
                else presentRequestErrorAlert { if (it) downloadCounties() }
            }
        })
    }

    internal fun downloadTypes() {
        // The sender picks the type endpoint; an unknown sender or an unparsable URL returns
        // without a request, and the chain stops here.
        val urlBuilder = when (sender) {
            R.id.mainAttractionFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_SPOT_TYPES).toString())?.newBuilder()
            R.id.mainFoodFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_RES_TYPES).toString())?.newBuilder()
            R.id.mainHotelFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_HOTEL_TYPES).toString())?.newBuilder()
            else -> null
        } ?: return
        val request = Request.Builder().apply {
            url(urlBuilder.build())
        }.build()
        okHttpClient.newCall(request).enqueue(object : OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultArray != null) {
                    val items = Gson().fromJson<List<Category>>(resultArray.toString(), object : TypeToken<List<Category>>() {}.type)
                    // New types follow the local all-category entry, which stays first for the
                    // button label check.
                    categories += items
                    downloadItems()
                }
                else presentRequestErrorAlert { if (it) downloadTypes() }
            }
        })
    }

    internal fun downloadItems() {
        // Overlapping page loads are refused, which keeps page numbers and item order consistent
        // while a request is in flight. A first page, asked for by a filter change, always goes
        // and takes the place of the request in flight.
        if (isDownloading && page > 1) return
        val urlBuilder = when (sender) {
            // With no county chosen the around endpoint is used; with one, the county endpoint.
            R.id.mainAttractionFragment -> if (locationPair == null) HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_SPOTS).toString())?.newBuilder() else HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_COUNTY_SPOTS).toString())?.newBuilder()
            R.id.mainFoodFragment -> if (locationPair == null) HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_RES).toString())?.newBuilder() else HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_COUNTY_RES).toString())?.newBuilder()
            R.id.mainHotelFragment -> if (locationPair == null) HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_HOTELS).toString())?.newBuilder() else HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_COUNTY_HOTELS).toString())?.newBuilder()
            else -> null
        } ?: return
        val request = Request.Builder()
        // The device location from the shared ViewModel is sent as x (latitude) and y (longitude);
        // with no location yet, both are left out.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.location?.value?.let {
            urlBuilder.addQueryParameter("x", it.latitude.toString())
            urlBuilder.addQueryParameter("y", it.longitude.toString())
        }
        // With a county chosen, its city and county ids are sent; run then yields the builder, so
        // the dis fallback on the next line runs only when locationPair is null.
        locationPair?.run {
            urlBuilder.addQueryParameter("city_id", first.id.toString())
            urlBuilder.addQueryParameter("county_id", second.id.toString()) ?: urlBuilder.addQueryParameter("dis", distance.toString())
        } ?: urlBuilder.addQueryParameter("dis", distance.toString())
        urlBuilder.addQueryParameter("type_id", category.id.toString())
        urlBuilder.addQueryParameter("order_way", order.key)
        urlBuilder.addQueryParameter("page", page.toString())
        request.url(urlBuilder.build())
        // Marked busy and stored as itemsCall before enqueueing, so the callback can tell whether
        // it is still the current request.
        isDownloading = true
        val call = okHttpClient.newCall(request.build())
        itemsCall = call
        call.enqueue(object : OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                // The answer for a filter since replaced is dropped.
                if (call !== itemsCall) return
                if (success && resultArray != null) {
                    // page advances only on success, so a retry after a failure asks for the same
                    // page again.
                    page++
                    val newItems = Gson().fromJson<List<ListItem>>(resultArray.toString(), object : TypeToken<List<ListItem>>() {}.type)
                    // Example: with 20 rows shown and 10 new ones, rows 20 to 29 are announced as
                    // inserted.
                    val positionStart = items.size
                    items += newItems
                    // A page shorter than Constant.MAX_LIST_SIZE, an empty one included, is taken
                    // as the last.
                    isEndOfList = newItems.size < Constant.MAX_LIST_SIZE
                    if (newItems.isNotEmpty()) view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemRangeInserted(positionStart, newItems.size)
                    // An empty result keeps the text visible and swaps the loading label for the
                    // empty-data label.
                    if (items.isEmpty()) view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_empty_data)
                    else view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE
                    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                }
                else presentRequestErrorAlert { if (it) downloadItems() }
                // Reached on success and on failure alike, but not for a dropped stale answer,
                // since the busy flag now belongs to the newer request.
                isDownloading = false
            }
        })
    }

    /**
     * Runs when the km value changes or when leaving a county filter, even at the same distance;
     * clears items and locationPair and reloads page 1.
     */
    override fun distanceDidSelect(distance: Int) {
        if (this.distance != distance || locationPair != null) {
            // Clearing items before notifyDataSetChanged stops the adapter from binding old rows,
            // and page 1 lets downloadItems pass its busy guard.
            items = listOf()
            this.distance = distance
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            view!!.findViewById<Button>(R.id.buttonDistance).text = "${distance}Km"
            view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_loading)
            view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            locationPair = null
            page = 1
            downloadItems()
        }
    }

    /**
     * Compared by Pair equality, so picking the same city and county again does nothing; distance
     * is kept but not sent while the pair is set.
     */
    override fun distanceDidSelect(locationPair: Pair<City, County>) {
        if (this.locationPair != locationPair) {
            items = listOf()
            this.locationPair = locationPair
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            // The button shows the city name followed by the county name.
            view!!.findViewById<Button>(R.id.buttonDistance).text = "${locationPair.first.name}${locationPair.second.name}"
            view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_loading)
            view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            page = 1
            downloadItems()
        }
    }

    /**
     * Reloads from page 1 only for a different category.
     */
    override fun categoryDidSelect(category: Category) {
        if (this.category != category) {
            items = listOf()
            this.category = category
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            view!!.findViewById<Button>(R.id.buttonCategory).text = if (category == categories.first()) getString(R.string.filter_category) else category.name
            view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_loading)
            view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            page = 1
            downloadItems()
        }
    }

    /**
     * Reloads from page 1 only for a different sort order, and the button shows that order's name.
     */
    override fun orderDidSelect(order: Order) {
        if (this.order != order) {
            items = listOf()
            this.order = order
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            view!!.findViewById<Button>(R.id.buttonOrder).text = order.name
            view!!.findViewById<TextView>(R.id.textViewEmpty).setText(R.string.label_loading)
            view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            page = 1
            downloadItems()
        }
    }

    /**
     * Binds each entry of the fragment's items list to a row cell and starts the next page
     * download from binding.
     */
    private inner class ListTabAdapter : RecyclerView.Adapter<ListTabAdapter.ViewHolder>() {

        /**
         * Each row handles its own tap and listens to its thumbnail load to hide its spinner.
         */
        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, RequestListener<Drawable> {
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val thumbnail: ImageView = itemView.findViewById(R.id.imageViewThumbnail)
            val profile: ImageView = itemView.findViewById(R.id.imageViewProfile)
            val ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar)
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
                // Looks up the item at the row's current adapter position and passes sender
                // through to the host.
                delegate?.listTabDidSelectItem(sender, items[adapterPosition])
            }

            /**
             * Both callbacks hide the row spinner whether the thumbnail loads or fails, and return
             * false so Glide still updates the image view itself.
             */
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            return layoutInflater.inflate(R.layout.cell_list_fragment, group, false).run {
                ViewHolder(this@run)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The spinner is shown on every bind and hidden by the holder's listener; only the
            // thumbnail request carries that listener.
            holder.progressBar.visibility = View.VISIBLE
            thumbnailRequestBuilder.load(item.coverPic).listener(holder).into(holder.thumbnail)
            // The avatar uses the center-cropped, rounded builder from onCreate.
            profileRequestBuilder.load(item.reivewUserHeadUrl).into(holder.profile)
            holder.ratingBar.rating = item.reivewUserRate.toFloat()
            holder.name.text = item.name
            holder.rating.text = item.rate
            // Distances over 1 km show in kilometres, others in metres, so 0.35 becomes 350 and
            // exactly 1 becomes 1000.
            holder.distance.text = if (item.distance > 1) getString(R.string.format_distance_kilometer, item.distance) else getString(R.string.format_distance_meter, (item.distance * 1000).toInt())
            holder.reviewCount.text = getString(R.string.format_review_count, item.reviewSize)
            holder.address.text = item.address
            holder.reviewer.text = item.reivewUserName
            // The date text is UTC but parsed in the local zone, so it lands early by the zone
            // offset, and subtracting ZONE_OFFSET restores the age. Example: at UTC+8, a review
            // posted 1 hour ago parses 8 hours early, giving 9 hours, less 8 leaves 1. A parse
            // failure yields 0, shown as 0 seconds.
            val elapsed = try {
                val now = System.currentTimeMillis()
                val review = formatter.parse(item.reivewCreateDate)
                now - review.time - Calendar.getInstance().get(Calendar.ZONE_OFFSET)
            }
            catch (exception: Exception) {
                0L
            }
            // Shows the largest whole unit that is at least 1, truncating: 90 minutes gives 1
            // hour, and 59 seconds stays in seconds.
            val days = TimeUnit.DAYS.convert(elapsed, TimeUnit.MILLISECONDS)
            if (days < 1) {
                val hours = TimeUnit.HOURS.convert(elapsed, TimeUnit.MILLISECONDS)
                if (hours < 1) {
                    val minutes = TimeUnit.MINUTES.convert(elapsed, TimeUnit.MILLISECONDS)
                    if (minutes < 1) {
                        val seconds = TimeUnit.SECONDS.convert(elapsed, TimeUnit.MILLISECONDS)
                        holder.date.text = getString(R.string.format_date_second, seconds)
                    }
                    else {
                        holder.date.text = getString(R.string.format_date_minute, minutes)
                    }
                }
                else {
                    holder.date.text = getString(R.string.format_date_hour, hours)
                }
            }
            else {
                holder.date.text = getString(R.string.format_date_day, days)
            }
            holder.review.text = item.reivewContent
            // Load the next page once the bound row nears the end of the list
            if (!isEndOfList && position > itemCount - view!!.findViewById<RecyclerView>(R.id.recyclerView).childCount) downloadItems()
        }
    }
}
