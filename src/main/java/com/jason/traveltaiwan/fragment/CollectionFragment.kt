/*
 * Shows one category of saved favorites as a list and hands a tapped entry to the hosting
 * activity. onCreate picks a preference key from the sender id in the arguments, decodes the JSON
 * list stored under that key with Gson, and registers for preference changes. onViewCreated sets
 * the shared title with the item count and attaches the adapter. onSharedPreferenceChanged
 * replaces the list when that key changes. The adapter reads the same collections field, so the
 * rows follow whatever list is current, and onDestroy removes the listener.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.jason.traveltaiwan.model.Collection
import com.jason.traveltaiwan.utility.getViewModel

class CollectionFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    interface CollectionFragmentDelegate {
        fun collectionDidSelectCollection(sender: Int, collection: Collection)
    }

    /**
     * Set only when the attached context implements the delegate; otherwise a tapped row does
     * nothing.
     */
    private var delegate: CollectionFragmentDelegate? = null

    /**
     * Id of the view that opened this fragment. It picks the preference key and the title format
     * and is passed back on selection; with no argument it stays 0, which matches no case.
     */
    private var sender: Int = 0

    /**
     * Built once so every row loads through the same cross-fading request, bound to this
     * fragment's lifecycle by Glide.with(this).
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>

    /**
     * The one list shared by the title, the adapter and the click handler; it is replaced as a
     * whole, never changed in place.
     */
    private var collections: List<Collection> = emptyList()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        delegate = context as? CollectionFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { sender = it.getInt("com.jason.traveltaiwan.SENDER") }

        // Each sender keeps its favorites as a JSON list under its own preference key
        val key = when (sender) {
            R.id.linearLayoutAttractionCollection -> Constant.Preference.FAVORITE_ATTRACTION
            R.id.linearLayoutHotelCollection -> Constant.Preference.FAVORITE_HOTEL
            R.id.linearLayoutFoodCollection -> Constant.Preference.FAVORITE_FOOD
            else -> null
        }

        // An unknown sender registers no listener and keeps the empty list. A missing key also
        // keeps the empty list.
        if (key != null) {
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
            PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)?.let {
                collections = Gson().fromJson(it, object : TypeToken<List<Collection>>() {}.type)
            }
        }

        requestBuilder = Glide.with(this).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The count is read when the view is created. For example, three saved hotels fill the
        // hotel format with 3; an unknown sender sets a null title.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = when (sender) {
            R.id.linearLayoutAttractionCollection -> getString(R.string.format_collection_attraction, collections.count())
            R.id.linearLayoutHotelCollection -> getString(R.string.format_collection_hotel, collections.count())
            R.id.linearLayoutFoodCollection -> getString(R.string.format_collection_food, collections.count())
            else -> null
        }

        (view as? RecyclerView)?.adapter = CollectionAdapter()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        // Same mapping as in onCreate; for an unknown sender the elvis return ignores every
        // change.
        val preferenceKey = when (sender) {
            R.id.linearLayoutAttractionCollection -> Constant.Preference.FAVORITE_ATTRACTION
            R.id.linearLayoutHotelCollection -> Constant.Preference.FAVORITE_HOTEL
            R.id.linearLayoutFoodCollection -> Constant.Preference.FAVORITE_FOOD
            else -> null
        } ?: return

        // Only this sender's key reloads the list; a removed key turns it into an empty list. A
        // shown list is told at once.
        if (key == preferenceKey) {
            // A null preferences object or a missing string both fall through to the empty list.
            collections = sharedPreferences?.getString(preferenceKey, null)?.let {
                Gson().fromJson(it, object : TypeToken<List<Collection>>() {}.type)
            } ?: emptyList()
            (view as? RecyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Runs even when onCreate registered nothing, since it does not check the key.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    private inner class CollectionAdapter : RecyclerView.Adapter<CollectionAdapter.ViewHolder>() {

        /**
         * Each holder serves as the Glide listener that hides its own spinner, and as the row's
         * click listener.
         */
        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), RequestListener<Drawable>, View.OnClickListener {

            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val thumbnail: ImageView = itemView.findViewById(R.id.imageViewThumbnail)
            val name: TextView = itemView.findViewById(R.id.textViewName)
            val rating: TextView = itemView.findViewById(R.id.textViewRating)
            val reviewCount: TextView = itemView.findViewById(R.id.textViewReviewCount)
            val address: TextView = itemView.findViewById(R.id.textViewAddress)

            init {
                view.setOnClickListener(this)
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide go on handling the failure itself.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide put the drawable into the ImageView with the
                // cross-fade.
                return false
            }

            override fun onClick(v: View?) {
                // adapterPosition indexes the current list; a row with no position (a change not
                // yet laid out) selects nothing.
                collections.getOrNull(adapterPosition)?.let { delegate?.collectionDidSelectCollection(sender, it) }
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            // Uses the fragment's layoutInflater, with parent info but no attach, as RecyclerView
            // requires.
            val view: View = layoutInflater.inflate(R.layout.cell_collection_fragment, group, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return collections.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position is below getItemCount, which reads the same list. This holds because
            // each replacement of the list is followed by notifyDataSetChanged.
            val collection = collections[position]

            holder.run {
                // Shown on every bind because a recycled holder may have hidden it for an earlier
                // image; one of the listener callbacks hides it again.
                progressBar.visibility = View.VISIBLE
                requestBuilder.load(collection.image).listener(this).into(thumbnail)
                name.text = collection.name
                rating.text = collection.rating
                reviewCount.text = getString(R.string.format_review_count, collection.reviewCount)
                address.text = collection.address
            }
        }
    }
}
