/*
 * Shows a searchable list of nearby or matching restaurants, attractions and hotels, grouped under
 * one header row per category. Submitting a query, or creating the view while no results are held,
 * calls downloadData, which builds the request URL from the SearchView text, the argument and the
 * activity view model's location, then sends it with OkHttp. On success the callback rebuilds the
 * shared items list and refreshes SearchAdapter. SearchAdapter reads items both to pick row
 * layouts and to bind rows. Tapping a result row forwards the item and its section's destination
 * id to the host through SearchFragmentDelegate.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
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
import com.jason.traveltaiwan.model.SearchItem
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.SectionDividerItemDecoration
import com.jason.traveltaiwan.utility.animateTransitionUpFadeIn
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class SearchFragment : Fragment(),
    SearchView.OnQueryTextListener {

    /**
     * Hides the soft keyboard if something has focus, then searches with the submitted text.
     * Returning true marks the submit as handled, so SearchView takes no default action of its
     * own.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        activity?.currentFocus?.let {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                it.windowToken, 0
            )
        }
        downloadData(query)
        return true
    }

    /**
     * Returns true without doing anything, so typing alone never starts a request; results change
     * only on submit.
     */
    override fun onQueryTextChange(newText: String?) = true

    /**
     * Implemented by the host context; onAttach picks it up. sender is the navigation id stored in
     * the tapped row's ViewItem.
     */
    interface SearchFragmentDelegate {
        fun searchDidSelectItem(sender: Int, item: SearchItem)
    }

    /**
     * Header rows need no fields; onBindViewHolder sets the title on the inflated view if it is a
     * TextView.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * One result row. The holder is its own click listener and its own Glide listener, so the
     * row's spinner is hidden whether the thumbnail loads or fails.
     */
    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view),
        RequestListener<Drawable>, View.OnClickListener {

        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        val thumbnail = itemView.findViewById<ImageView>(R.id.imageViewThumbnail)
        val name = itemView.findViewById<TextView>(R.id.textViewName)
        val rating = itemView.findViewById<TextView>(R.id.textViewRating)
        val distance = itemView.findViewById<TextView>(R.id.textViewDistance)
        val address = itemView.findViewById<TextView>(R.id.textViewAddress)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Header rows have a null item, so tapping them does nothing here. Rows only become
            // ViewHolder when their type is the result-row layout, though.
            items[adapterPosition].item?.let {
                delegate?.searchDidSelectItem(items[adapterPosition].sender, it)
            }
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            progressBar.visibility = View.INVISIBLE
            // Returning false lets Glide go on with its normal failure handling for the target;
            // only the spinner is changed here.
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            progressBar.visibility = View.INVISIBLE
            // Returning false lets Glide still put the drawable into the ImageView with the
            // cross-fade set up in onCreate.
            return false
        }
    }

    private inner class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The view type is the layout resource id stored in the ViewItem. That lets
         * onCreateViewHolder inflate it directly.
         */
        override fun getItemViewType(position: Int) = items[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            when (viewType) {
                // Only the result-row layout id gets a ViewHolder. Every other type, including any
                // unexpected one, becomes a header.
                R.layout.cell_search_fragment -> ViewHolder(
                    layoutInflater.inflate(
                        viewType, parent, false
                    )
                )
                else -> HeaderViewHolder(layoutInflater.inflate(R.layout.cell_header_search_fragment, parent, false))
            }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? ViewHolder)?.let {
                items[position].item?.let { item ->
                    it.progressBar.visibility = View.VISIBLE
                    // requestBuilder is lateinit and set in onCreate, which runs before any view
                    // exists to bind.
                    requestBuilder.load(item.coverPic).listener(it).into(it.thumbnail)
                    it.name.text = item.name
                    it.rating.text = item.rate
                    // Values above 1 are shown in kilometres. Anything up to and including 1 is
                    // scaled to whole metres by truncation. For example, 2.5 stays 2.5 for the
                    // kilometre format, 0.4267 becomes 426 metres, and exactly 1 becomes 1000
                    // metres.
                    it.distance.text = if (item.distance > 1) {
                        getString(R.string.format_distance_kilometer, item.distance)
                    } else {
                        getString(
                            R.string.format_distance_meter, item.distance.times(1000).toInt()
                        )
                    }
                    it.address.text = item.address
                }
                // Stops here so a result row is never also handled by the header branch below.
                return
            }
            (holder as? HeaderViewHolder)?.let {
                (it.itemView as? TextView)?.text = items[position].title
            }
        }
    }

    /**
     * A single adapter row. type is a layout id, title is set only for headers, and item plus
     * sender are set only for results. The sender default of -1 is never forwarded, because header
     * rows have no item.
     */
    inner class ViewItem(
        val type: Int,
        val title: String? = null,
        val item: SearchItem? = null,
        val sender: Int = -1
    )

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    private var delegate: SearchFragmentDelegate? = null
    /**
     * Stored on the fragment rather than the view, so results outlive view recreation;
     * onViewCreated relies on this to skip reloading.
     */
    var items = mutableListOf<ViewItem>()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Stays null when the host doesn't implement the interface; taps are then ignored.
        delegate = context as? SearchFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once, bound to this fragment's lifecycle, and reused for every thumbnail.
        requestBuilder = Glide.with(this).asDrawable().transition(
            DrawableTransitionOptions.withCrossFade()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clears the shared title value in the activity view model.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null
        view.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(this)
        // Converts 16dp to pixels for the divider inset; at a density of 2.0 this gives 32 px.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
        ).toInt()
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.addItemDecoration(
                SectionDividerItemDecoration(
                    resources.getDrawable(R.drawable.shape_divider_horizontal), padding, 0,
                    R.layout.cell_header_search_fragment
                )
            )
            // A new adapter is attached to each new view but reads the same items list.
            it.adapter = SearchAdapter()
        }
        // Reload unless results beyond the three section headers are already present
        if (items.size <= 3) {
            downloadData()
        } else {
            view.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                View.INVISIBLE
        }
    }

    /**
     * Hides the keyboard before the fragment leaves the foreground, when a view still has focus.
     */
    override fun onPause() {
        activity?.currentFocus?.let {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                it.windowToken, 0
            )
        }
        super.onPause()
    }

    override fun onStop() {
        // Cancels every queued or running call on this fragment's client when it stops.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    fun downloadData(query: String? = null) {
        // view!! requires the view to exist, so this may only run between onViewCreated and view
        // destruction.
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        // The endpoint depends on whether the SearchView currently holds text. The name parameter,
        // by contrast, comes only from the query argument. If parsing gives null, the method
        // returns without sending anything.
        val url = HttpUrl.parse(if (view!!.findViewById<SearchView>(R.id.searchView).query.isNullOrBlank()) {
            Constant.Service.standard(Constant.Service.PATH_AROUND_RES_SPOT_HOTEL).toString()
        } else {
            Constant.Service.standard(Constant.Service.PATH_SEARCH_RES_SPOT_HOTEL).toString()
        })?.newBuilder() ?: return
        val request = Request.Builder()
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.location?.value?.let {
            // Added only when the view model holds a location; x takes the latitude and y the
            // longitude.
            url.addQueryParameter("x", it.latitude.toString())
            url.addQueryParameter("y", it.longitude.toString())
        }
        query?.let { url.addQueryParameter("name", it) }
        okHttpClient.newCall(request.url(url.build()).build()).enqueue(object : OkHttpCallback() {
            override fun onResponse(
                success: Boolean,
                headers: Headers?,
                resultObject: JSONObject?,
                resultArray: JSONArray?
            ) {
                // The list is rebuilt from scratch in a fixed section order: restaurants, spots,
                // hotels. A missing array still adds its header with a count of 0, so a successful
                // response always yields at least three rows. For example, 2 restaurants, no spots
                // key and 1 hotel give 3 headers plus 3 results, which is 6 items.
                if (success && resultObject != null) {
                    items.clear()
                    resultObject.optJSONArray("restaurants")?.toString()?.let {
                        // The TypeToken carries the generic element type, which a plain class
                        // literal would lose to erasure, so Gson builds SearchItem objects.
                        val restaurants = Gson().fromJson<List<SearchItem>>(it,
                            object : TypeToken<List<SearchItem>>() {}.type)
                            .map { item ->
                                ViewItem(
                                    R.layout.cell_search_fragment, item = item,
                                    sender = R.id.mainFoodFragment
                                )
                            }
                        items.add(
                            ViewItem(
                                R.layout.cell_header_search_fragment,
                                getString(R.string.format_food_search_header, restaurants.size)
                            )
                        )
                        items.addAll(restaurants)
                    } ?: items.add(
                        ViewItem(
                            R.layout.cell_header_search_fragment,
                            getString(R.string.format_food_search_header, 0)
                        )
                    )
                    resultObject.optJSONArray("spots")?.toString()?.let {
                        val spots = Gson().fromJson<List<SearchItem>>(it,
                            object : TypeToken<List<SearchItem>>() {}.type)
                            .map { item ->
                                ViewItem(
                                    R.layout.cell_search_fragment, item = item,
                                    sender = R.id.mainAttractionFragment
                                )
                            }
                        items.add(
                            ViewItem(
                                R.layout.cell_header_search_fragment,
                                getString(R.string.format_attraction_search_header, spots.size)
                            )
                        )
                        items.addAll(spots)
                    } ?: items.add(
                        ViewItem(
                            R.layout.cell_header_search_fragment,
                            getString(R.string.format_attraction_search_header, 0)
                        )
                    )
                    resultObject.optJSONArray("hotels")?.toString()?.let {
                        val hotels = Gson().fromJson<List<SearchItem>>(it,
                            object : TypeToken<List<SearchItem>>() {}.type)
                            .map { item ->
                                ViewItem(
                                    R.layout.cell_search_fragment,
                                    item = item,
                                    sender = R.id.mainHotelFragment
                                )
                            }
                        items.add(
                            ViewItem(
                                R.layout.cell_header_search_fragment,
                                getString(R.string.format_hotel_search_header, hotels.size)
                            )
                        )
                        items.addAll(hotels)
                    } ?: items.add(
                        ViewItem(
                            R.layout.cell_header_search_fragment,
                            getString(R.string.format_hotel_search_header, 0)
                        )
                    )
                    // A full refresh, because every row may have changed. The entrance animation
                    // runs afterwards, and the spinner is hidden last.
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                    view!!.findViewById<RecyclerView>(R.id.recyclerView).animateTransitionUpFadeIn()
                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.INVISIBLE
                } else {
                    // When the alert's callback reports true, the same query is requested again,
                    // which goes back through this method.
                    presentRequestErrorAlert {
                        if (it) {
                            downloadData(query)
                        }
                    }
                }
            }
        })
    }
}
