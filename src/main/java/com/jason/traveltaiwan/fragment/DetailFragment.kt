/*
 * Shows the detail screen for one attraction, hotel or restaurant, with the category chosen by the
 * sender id in the arguments. That sender picks the favorites preference key, the detail endpoint
 * and its query key, and the labels and categories of the two nearby lists. onCreate loads the
 * stored favorites and builds the Glide loaders. onViewCreated wires every clickable view to
 * onClick, then either calls downloadItem or fills the views from detailItem and both nearby lists
 * when all three are already held. downloadItem shows the progress bar, and while it is visible
 * onClick and the favorite menu item ignore input. Taps on nearby cards, reviews and the more
 * buttons leave through DetailFragmentDelegate.
 */
package com.jason.traveltaiwan.fragment

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.activity.PhotoActivity
import com.jason.traveltaiwan.activity.UploadPhotoActivity
import com.jason.traveltaiwan.model.Collection
import com.jason.traveltaiwan.model.DetailItem
import com.jason.traveltaiwan.model.More
import com.jason.traveltaiwan.utility.getViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.fragment_detail.*

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Acts as its own click listener: onViewCreated registers this fragment on every button and card,
 * and onClick branches on the view id.
 */
class DetailFragment : Fragment(), View.OnClickListener {

    /**
     * Implemented by the host; onAttach takes it by casting the context, so a host that doesn't
     * implement it leaves delegate null and every delegate call below is skipped.
     */
    interface DetailFragmentDelegate {

        /**
         * sender is the category id of this screen; rating is the value on ratingBar at the moment
         * of the tap.
         */
        fun detailDidSelectReview(sender: Int, rating: Float, detailItem: DetailItem)

        fun detailDidSelectMoreReview(sender: Int, item: DetailItem)

        /**
         * Used by the two more buttons: sender is this screen's category and destination is the
         * category of the nearby list whose button was tapped.
         */
        fun detailDidSelectMore(sender: Int, destination: Int)

        /**
         * Used by the nearby cards: onClick passes the category of the tapped entry as sender, not
         * this screen's own sender, together with the entry itself.
         */
        fun detailDidSelectMore(sender: Int, more: More)

    }

    private var delegate: DetailFragmentDelegate? = null

    /**
     * Category id of the list that opened this screen, read from the arguments in onCreate. It
     * stays 0 when absent, so the when blocks on it reach their else or no branch: no favorites
     * key, no detail URL and no label changes.
     */
    private var sender = 0

    /**
     * Cross-fading loader shared by the pager pages, the four photo buttons and the nearby cards;
     * it is built in onCreate and must not be used earlier.
     */
    private lateinit var thumbnailRequestBuilder: RequestBuilder<Drawable>

    /**
     * Loader for reviewer photos: center-cropped, then rounded with a 22 dp radius, then
     * cross-faded.
     */
    private lateinit var profileRequestBuilder: RequestBuilder<Drawable>

    /**
     * Full detail of the place. onViewCreated and onStart check it together with both nearby
     * lists: if any of the three is null, a download runs.
     */
    var detailItem: DetailItem? = null

    /**
     * Entries for the upper cards: restaurants nearby, or attractions when the sender is food.
     * Only the first three are shown.
     */
    var topMoreItems: List<More>? = null

    /**
     * Entries for the lower cards: hotels nearby, or attractions when the sender is hotel. Only
     * the first three are shown.
     */
    var bottomMoreItems: List<More>? = null

    /**
     * Kept from onCreateOptionsMenu so the toggle can swap the heart icon; null until the menu is
     * built.
     */
    private var menuFavorite: MenuItem? = null

    /**
     * Favorites of this screen's category. Each toggle replaces the list with a new one rather
     * than changing it in place, then writes it back as JSON.
     */
    private var favorites = emptyList<Collection>()

    /**
     * The quoted 'Z' is a literal, so the stamp is read as local time in the default zone;
     * setViewData subtracts the zone offset to undo that.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    /**
     * Private to this fragment, so the cancelAll in onStop reaches only this screen's calls.
     */
    private val okHttpClient = OkHttpClient.Builder().build()

    /**
     * Set by onStop, which cancels the downloads, and cleared when a new view starts them again.
     */
    private var stopped = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // as? gives null instead of throwing when the host is not a delegate.
        delegate = context as? DetailFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.also {
            sender = it.getInt("com.jason.traveltaiwan.SENDER")
        }
        // Only when nested under a parent that yields a ReviewFragment.ViewModel. The review id is
        // cleared before observing, so registration delivers null and causes no reload; each later
        // non-null id reloads the detail only, not the nearby lists.
        parentFragment?.run {
            getViewModel(ReviewFragment.ViewModel::class.java)?.also { viewModel ->
                viewModel.reviewId.value = null
                viewModel.reviewId.observe(this@DetailFragment, Observer<Int> {
                    it?.also {
                        downloadItem(false)
                    }
                })
            }
        }
        // Same sender-to-key mapping as in onOptionsItemSelected; keep the two in step, or
        // favorites are read and written under different keys.
        val favoriteKey = when (sender) {
            R.id.mainAttractionFragment ->
                Constant.Preference.FAVORITE_ATTRACTION
            R.id.mainHotelFragment ->
                Constant.Preference.FAVORITE_HOTEL
            R.id.mainFoodFragment ->
                Constant.Preference.FAVORITE_FOOD
            else -> null
        }
        // A null key, a missing preference or a null parse result all give an empty list.
        favorites = favoriteKey?.let {
            PreferenceManager.getDefaultSharedPreferences(context).getString(it, null)?.let { fav ->
                Gson().fromJson<List<Collection>>(fav, object : TypeToken<List<Collection>>() {}.type)
            }
        } ?: emptyList()
        // 22 dp in pixels for this screen, for example 66 px at density 3.0.
        val radius = resources.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, displayMetrics).toInt() }
        thumbnailRequestBuilder = Glide.with(this).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
        // CenterCrop runs before the rounding, so the corners are cut from the already cropped
        // image.
        profileRequestBuilder = Glide.with(this).asDrawable()
            .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(radius, 0)))
            .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clears the title held in the activity's MainActivity.ViewModel, when the activity yields
        // one.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.run {
            title?.value = null
        }
        buttonPhone.setOnClickListener(this)
        buttonNavigate.setOnClickListener(this)
        buttonShare.setOnClickListener(this)
        buttonSupport.setOnClickListener(this)
        buttonReview.setOnClickListener(this)
        ratingBar.setOnClickListener(this)
        buttonMoreReview.setOnClickListener(this)
        buttonUpload.setOnClickListener(this)
        imageButtonFirst.setOnClickListener(this)
        imageButtonSecond.setOnClickListener(this)
        imageButtonThird.setOnClickListener(this)
        imageButtonForth.setOnClickListener(this)
        cardViewTopFirst.setOnClickListener(this)
        cardViewTopSecond.setOnClickListener(this)
        cardViewTopThird.setOnClickListener(this)
        buttonMoreTop.setOnClickListener(this)
        cardViewBottomFirst.setOnClickListener(this)
        cardViewBottomSecond.setOnClickListener(this)
        cardViewBottomThird.setOnClickListener(this)
        buttonMoreBottom.setOnClickListener(this)
        // The adapter reads detailItem when asked, so its count is 0 until setViewData calls
        // notifyDataSetChanged after the data arrives.
        viewPager.adapter = DetailPagerAdapter()
        pageIndicatorView.setViewPager(viewPager)
        // Sets the photo caption and the two nearby headings per category. Top is food unless the
        // sender is food, and bottom is hotel unless the sender is hotel; onClick uses the same
        // pairing. An unknown sender keeps the layout's texts.
        when (sender) {
            R.id.mainAttractionFragment -> {
                textViewPhoto.setText(R.string.detail_attraction_photo)
                buttonUpload.setText(R.string.detail_attraction_photo_add)
                textViewMoreTop.setText(R.string.detail_near_food)
                buttonMoreTop.setText(R.string.detail_near_food_more)
                textViewMoreBottom.setText(R.string.detail_near_hotel)
                buttonMoreBottom.setText(R.string.detail_near_hotel_more)
            }
            R.id.mainHotelFragment -> {
                textViewPhoto.setText(R.string.detail_room_photo)
                buttonUpload.setText(R.string.detail_room_photo_add)
                textViewMoreTop.setText(R.string.detail_near_food)
                buttonMoreTop.setText(R.string.detail_near_food_more)
                textViewMoreBottom.setText(R.string.detail_near_attraction)
                buttonMoreBottom.setText(R.string.detail_near_attraction_more)
            }
            R.id.mainFoodFragment -> {
                textViewPhoto.setText(R.string.detail_menu)
                buttonUpload.setText(R.string.detail_menu_add)
                textViewMoreTop.setText(R.string.detail_near_attraction)
                buttonMoreTop.setText(R.string.detail_near_attraction_more)
                textViewMoreBottom.setText(R.string.detail_near_hotel)
                buttonMoreBottom.setText(R.string.detail_near_hotel_more)
            }
        }
        // Reset here because onStart runs right after this on a recreated view. Left true, it
        // would start a second download next to the one below.
        stopped = false
        // If any of the three pieces is missing, everything is fetched again: the detail and,
        // through the default argument, the nearby lists.
        if (detailItem == null || topMoreItems == null || bottomMoreItems == null) {
            downloadItem()
        } else {
            // Data kept from an earlier view. No download runs on this path, so the progress bar
            // has to be hidden here.
            setViewData()
            setViewDataTopMore()
            setViewDataBottomMore()
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // The screen comes back with its view kept, for example from another activity: downloads
        // that onStop cancelled start again while a piece is still missing.
        if (stopped && (detailItem == null || topMoreItems == null || bottomMoreItems == null)) {
            downloadItem()
        }
        stopped = false
    }

    override fun onStop() {
        // Cancels every call in flight when the fragment stops. Cancelled calls land in
        // OkHttpCallback.onFailure, which reports nothing for them; onStart asks again. An answer
        // already posted to the main thread still arrives, and the callbacks skip it once the view
        // is gone.
        okHttpClient.dispatcher().run {
            // Cancels both queued and running calls of this client.
            cancelAll()
        }
        stopped = true
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful upload reloads, and it fetches the detail alone with downloadMoreItems
        // false, leaving the nearby lists as they are.
        if (requestCode == Constant.RequestCode.UPLOAD && resultCode == Activity.RESULT_OK) {
            downloadItem(false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The filled heart shows only if the id in EXTRA_UID is among the favorites; otherwise the
        // menu's own icon stays.
        inflater?.inflate(R.menu.menu_fragment_detail, menu)
        menuFavorite = menu?.findItem(R.id.menu_favorite)
        favorites.find { it.id == arguments?.getInt(Intent.EXTRA_UID, -1) }?.run {
            menuFavorite?.setIcon(R.drawable.icon_fav_full)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // While the progress bar is visible, the default handling runs instead, so favorites can't
        // change during a download.
        if (progressBar.visibility == View.VISIBLE) {
            return super.onOptionsItemSelected(item)
        }
        return when (item?.itemId) {
            R.id.menu_favorite -> {
                // Toggle by place id. If the id is found, that entry is dropped; otherwise a new
                // Collection is built from the downloaded detail.
                favorites.find { it.id == arguments?.getInt(Intent.EXTRA_UID, -1) }?.run {
                    favorites = favorites.toMutableList().apply {
                        // this@run is the Collection found above, not the list.
                        remove(this@run)
                    }
                    menuFavorite?.setIcon(R.drawable.icon_fav_not_full)
                    Toast.makeText(context, R.string.detail_remove_favorite, Toast.LENGTH_SHORT).show()
                } ?: run {
                    // Adding needs detailItem. The image URL comes from the arguments and is empty
                    // when absent.
                    detailItem?.item?.run {
                        favorites = favorites.toMutableList().apply {
                            add(
                                Collection(
                                    id,
                                    name,
                                    arguments?.getString("com.jason.traveltaiwan.IMAGE").orEmpty(),
                                    rate,
                                    reviewSize,
                                    address
                                )
                            )
                        }
                    }
                    menuFavorite?.setIcon(R.drawable.icon_fav_full)
                    Toast.makeText(context, R.string.detail_add_favorite, Toast.LENGTH_SHORT).show()
                }
                // The whole list is written back as JSON under the category key, with apply
                // storing it in the background. Without a key the change stays only in this
                // fragment's memory.
                val key = when (sender) {
                    R.id.mainAttractionFragment -> Constant.Preference.FAVORITE_ATTRACTION
                    R.id.mainHotelFragment -> Constant.Preference.FAVORITE_HOTEL
                    R.id.mainFoodFragment -> Constant.Preference.FAVORITE_FOOD
                    else -> null
                }
                key?.also {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(it, Gson().toJson(favorites)).apply()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fetches the detail for the sender's category. The place id is added under that category's
     * query key; for example, sender mainHotelFragment with EXTRA_UID 42 adds hotel_id=42, and a
     * missing id sends -1. downloadMoreItems goes to ItemDetailCallback with this fragment:
     * onViewCreated and onStart use the default true, while the review observer and the upload
     * result pass false.
     */
    internal fun downloadItem(downloadMoreItems: Boolean = true) {
        val builder = when (sender) {
            R.id.mainAttractionFragment ->
                HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_SPOT_DETAIL).toString())?.newBuilder()
            R.id.mainHotelFragment ->
                HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_HOTEL_DETAIL).toString())?.newBuilder()
            R.id.mainFoodFragment ->
                HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_RES_DETAIL).toString())?.newBuilder()
            else -> null
        }
        // An unknown sender or an unparsable service URL leaves the builder null, so no request is
        // made and the progress bar is not shown.
        builder?.also { httpUrl ->
            Request.Builder()
                .also {
                    val key = when (sender) {
                        R.id.mainAttractionFragment -> "spot_id"
                        R.id.mainHotelFragment -> "hotel_id"
                        R.id.mainFoodFragment -> "res_id"
                        else -> null
                    }
                    key?.also {
                        httpUrl.addQueryParameter(it, arguments?.getInt(Intent.EXTRA_UID, -1).toString())
                    }
                    it.url(httpUrl.build())
                    // Shown before enqueueing, so clicks and the favorite toggle are blocked from
                    // this point on.
                    progressBar.visibility = View.VISIBLE
                    okHttpClient.newCall(it.build()).enqueue(ItemDetailCallback(this, downloadMoreItems))
                }
        }
    }

    // Nearby lists load in sequence: food, attraction, then hotel, skipping the sender's own category.
    internal fun downloadFood() {
        if (sender != R.id.mainFoodFragment) {
            // x carries the latitude and y the longitude of detailItem. If detailItem is null,
            // both are sent as the text null, so this step depends on the detail having loaded
            // first.
            val builder = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_RES_LIMIT_3).toString())?.newBuilder()
            builder?.also {
                Request.Builder().also { request ->
                    it.addQueryParameter("x", detailItem?.item?.lat.toString())
                    it.addQueryParameter("y", detailItem?.item?.lng.toString())
                    request.url(it.build())
                    okHttpClient.newCall(request.build()).enqueue(FoodMoreCallback(this))
                }
            }
        } else {
            // This screen is itself food, so the chain moves on without a request.
            downloadAttraction()
        }
    }

    internal fun downloadAttraction() {
        if (sender != R.id.mainAttractionFragment) {
            // Same request as in downloadFood, sent to the nearby-attractions path with
            // AttractionMoreCallback.
            val builder = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_SPOTS_LIMIT_3).toString())?.newBuilder()
            builder?.also {
                Request.Builder().also { request ->
                    it.addQueryParameter("x", detailItem?.item?.lat.toString())
                    it.addQueryParameter("y", detailItem?.item?.lng.toString())
                    request.url(it.build())
                    okHttpClient.newCall(request.build()).enqueue(AttractionMoreCallback(this))
                }
            }
        } else {
            // This screen is itself an attraction, so the chain moves on to hotels.
            downloadHotel()
        }
    }

    internal fun downloadHotel() {
        if (sender != R.id.mainHotelFragment) {
            // Same request as in downloadFood, sent to the nearby-hotels path with
            // HotelMoreCallback.
            val builder = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_AROUND_HOTELS_LIMIT_3).toString())?.newBuilder()
            builder?.also {
                Request.Builder().also { request ->
                    it.addQueryParameter("x", detailItem?.item?.lat.toString())
                    it.addQueryParameter("y", detailItem?.item?.lng.toString())
                    request.url(it.build())
                    okHttpClient.newCall(request.build()).enqueue(HotelMoreCallback(this))
                }
            }
        } else {
            // A hotel screen ends the chain with nothing to fetch, so the bar shown by
            // downloadItem is hidden here. On the other paths, this method does not hide it.
            progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Fills the main section from detailItem and does nothing while it is null. It also refreshes
     * the pager and ends by refilling the bottom cards.
     */
    internal fun setViewData() {
        detailItem?.run {
            viewPager.adapter?.notifyDataSetChanged()
            // Type names are joined by commas, so two types A and B show as "A, B"; an empty list
            // shows the uncategorized text.
            textViewCategory.text = if (types.isEmpty()) {
                getString(R.string.detail_uncategorized)
            } else {
                types.joinToString(", ") { it.name }
            }
            textViewName.text = item.name
            textViewRating.text = item.rate
            textViewPhone.text = item.phone
            textViewAddress.text = item.address
            textViewDate.text = item.weekdayOpenText
            // Only four photo slots exist, so indices from 4 up match no branch. Slots beyond the
            // photo count keep their previous image.
            photos.indices.forEach { index ->
                when (index) {
                    0 -> {
                        thumbnailRequestBuilder.load(photos[index].picUrl).into(imageButtonFirst)
                    }
                    1 -> {
                        thumbnailRequestBuilder.load(photos[index].picUrl).into(imageButtonSecond)
                    }
                    2 -> {
                        thumbnailRequestBuilder.load(photos[index].picUrl).into(imageButtonThird)
                    }
                    3 -> {
                        thumbnailRequestBuilder.load(photos[index].picUrl).into(imageButtonForth)
                    }
                }
            }
            // Up to three reviews are shown, one per slot; later ones are ignored. Empty slots
            // keep their placeholder.
            reviews.indices.forEach { index ->
                val it = reviews[index]
                // Age in ms is now minus the parsed time minus the zone offset. At UTC+8, a stamp
                // of 10:00Z is parsed as 10:00 local, which is 02:00 UTC, so the difference is 8 h
                // too large; subtracting the 8 h offset corrects it. Any parse error gives age 0,
                // shown as 0 seconds.
                val createdAt = try {
                    val currentDate = System.currentTimeMillis()
                    val date = formatter.parse(it.createdAt).time
                    val gmtOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                    currentDate - date - gmtOffset
                } catch (e: Exception) {
                    0L
                }
                // Picks the largest unit with a count of at least 1: days, then hours, then
                // minutes, then seconds. For example, 5,400,000 ms is 0 days and 1 hour, so it
                // shows 1 hour. convert truncates, so 23 h 59 m shows as 23 hours.
                val createdString = TimeUnit.DAYS.convert(createdAt, TimeUnit.MILLISECONDS).let {
                    if (it < 1) {
                        TimeUnit.HOURS.convert(createdAt, TimeUnit.MILLISECONDS).let {
                            if (it < 1) {
                                TimeUnit.MINUTES.convert(createdAt, TimeUnit.MILLISECONDS).let {
                                    if (it < 1) {
                                        getString(R.string.format_date_second, TimeUnit.SECONDS.convert(createdAt, TimeUnit.MILLISECONDS))
                                    } else {
                                        getString(R.string.format_date_minute, it)
                                    }
                                }
                            } else {
                                getString(R.string.format_date_hour, it)
                            }
                        }
                    } else {
                        getString(R.string.format_date_day, it)
                    }
                }
                // Each filled slot hides its placeholder and shows its layout. A rating that
                // doesn't parse as a float shows 0 stars.
                when (index) {
                    0 -> {
                        textViewReviewPlacehoderFirst.visibility = View.GONE
                        profileRequestBuilder.load(it.authorPhotoUrl).into(imageViewProfileFirst)
                        textViewReviewerFirst.text = it.authorName
                        ratingBarReviewFirst.rating = it.rating.toFloatOrNull() ?: 0f
                        textViewReviewCountFirst.text = getString(R.string.format_review_count, it.reviewNum)
                        textViewReviewDateFirst.text = createdString
                        textViewReviewFirst.text = it.text
                        linearLayoutReviewFirst.visibility = View.VISIBLE
                    }
                    1 -> {
                        textViewReviewPlacehoderSecond.visibility = View.GONE
                        profileRequestBuilder.load(it.authorPhotoUrl).into(imageViewProfileSecond)
                        textViewReviewerSecond.text = it.authorName
                        ratingBarReviewSecond.rating = it.rating.toFloatOrNull() ?: 0f
                        textViewReviewCountSecond.text = getString(R.string.format_review_count, it.reviewNum)
                        textViewReviewDateSecond.text = createdString
                        textViewReviewSecond.text = it.text
                        linearLayoutReviewSecond.visibility = View.VISIBLE
                    }
                    2 -> {
                        textViewReviewPlacehoderThird.visibility = View.GONE
                        profileRequestBuilder.load(it.authorPhotoUrl).into(imageViewProfileThird)
                        textViewReviewerThird.text = it.authorName
                        ratingBarReviewThird.rating = it.rating.toFloatOrNull() ?: 0f
                        textViewReviewCountThird.text = getString(R.string.format_review_count, it.reviewNum)
                        textViewReviewDateThird.text = createdString
                        textViewReviewThird.text = it.text
                        linearLayoutReviewThird.visibility = View.VISIBLE
                    }
                }
            }
            // The bottom cards are refilled here from whatever bottomMoreItems holds at this
            // point.
            setViewDataBottomMore()
        }
    }

    /**
     * Fills up to three upper cards from topMoreItems; a null list does nothing.
     */
    internal fun setViewDataTopMore() {
        topMoreItems?.indices?.forEach { index ->
            val item = topMoreItems!![index]
            // distance is in kilometres. Values above 1 use the kilometre format; otherwise it
            // shows whole metres, truncated, so 0.4567 gives 456 m and exactly 1 gives 1000 m.
            val distanceString = if (item.distance > 1) {
                getString(R.string.format_distance_kilometer, item.distance)
            } else {
                getString(R.string.format_distance_meter, (item.distance * 1000).toInt())
            }
            when (index) {
                0 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreTopFirst)
                    textViewMoreTopFirst.text = item.name
                    textViewMoreTopDistanceFirst.text = distanceString
                    textViewMoreTopRatingFirst.text = item.rate
                }
                1 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreTopSecond)
                    textViewMoreTopSecond.text = item.name
                    textViewMoreTopDistanceSecond.text = distanceString
                    textViewMoreTopRatingSecond.text = item.rate
                }
                2 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreTopThird)
                    textViewMoreTopThird.text = item.name
                    textViewMoreTopDistanceThird.text = distanceString
                    textViewMoreTopRatingThird.text = item.rate
                }
            }
        }
    }

    /**
     * Does for the lower cards and bottomMoreItems what setViewDataTopMore does for the upper
     * ones, with the same distance rule.
     */
    internal fun setViewDataBottomMore() {
        bottomMoreItems?.indices?.forEach { index ->
            val item = bottomMoreItems!![index]
            val distanceString = if (item.distance > 1) {
                getString(R.string.format_distance_kilometer, item.distance)
            } else {
                getString(R.string.format_distance_meter, (item.distance * 1000).toInt())
            }
            when (index) {
                0 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreBottomFirst)
                    textViewMoreBottomFirst.text = item.name
                    textViewMoreBottomDistanceFirst.text = distanceString
                    textViewMoreBottomRatingFirst.text = item.rate
                }
                1 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreBottomSecond)
                    textViewMoreBottomSecond.text = item.name
                    textViewMoreBottomDistanceSecond.text = distanceString
                    textViewMoreBottomRatingSecond.text = item.rate
                }
                2 -> {
                    thumbnailRequestBuilder.load(item.coverPic).into(imageViewMoreBottomThird)
                    textViewMoreBottomThird.text = item.name
                    textViewMoreBottomDistanceThird.text = distanceString
                    textViewMoreBottomRatingThird.text = item.rate
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Every click is dropped while the progress bar is visible.
        if (progressBar.visibility == View.VISIBLE) {
            return
        }
        when (v?.id) {
            R.id.buttonPhone -> {
                context?.also {
                    val uri = Uri.parse("tel:${detailItem?.item?.phone}")
                    AppDelegate.handleIntent(it, Intent(Intent.ACTION_DIAL, uri))
                }
            }
            R.id.buttonNavigate -> {
                context?.also {
                    val uri = Uri.parse("google.navigation:q=${detailItem?.item?.lat},${detailItem?.item?.lng}")
                    AppDelegate.handleIntent(it, Intent(Intent.ACTION_VIEW, uri), "com.google.android.apps.maps")
                }
            }
            R.id.buttonShare -> {
                context?.also {
                    // The text is format_share filled with name, review count, rating and address.
                    // If the detail is missing, the intent carries no text.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        detailItem?.item?.also {
                            putExtra(Intent.EXTRA_TEXT, getString(R.string.format_share, it.name, it.reviewSize, it.rate, it.address))
                        }
                    }
                    AppDelegate.handleIntent(it, intent)
                }
            }
            R.id.buttonSupport -> {
                context?.also {
                    val uri = Uri.parse("line://ti/p/@example")
                    AppDelegate.handleIntent(it, Intent(Intent.ACTION_VIEW, uri), "jp.naver.line.android")
                }
            }
            // The button and the rating bar both start the review flow, passing the stars
            // currently set on ratingBar.
            R.id.buttonReview, R.id.ratingBar -> {
                detailItem?.also {
                    delegate?.detailDidSelectReview(
                        sender,
                        ratingBar.rating,
                        it
                    )
                }
            }
            R.id.buttonMoreReview -> {
                detailItem?.also {
                    delegate?.detailDidSelectMoreReview(sender, it)
                }
            }
            R.id.buttonUpload -> {
                detailItem?.also { item ->
                    Intent(context, UploadPhotoActivity::class.java).apply {
                        putExtra("com.jason.traveltaiwan.SENDER", sender)
                        putExtra(Intent.EXTRA_UID, item.item.id)
                    }.also {
                        // Started for a result so onActivityResult can reload the detail on
                        // RESULT_OK.
                        startActivityForResult(it, Constant.RequestCode.UPLOAD)
                    }
                }
            }
            R.id.imageButtonFirst -> {
                // Each of the four buttons passes its slot index 0 to 3 once at least one photo is
                // loaded.
                detailItem?.takeIf { it.photos.isNotEmpty() }?.also {
                    presentPhotoActivity(0)
                }
            }
            R.id.imageButtonSecond -> {
                detailItem?.takeIf { it.photos.isNotEmpty() }?.also {
                    presentPhotoActivity(1)
                }
            }
            R.id.imageButtonThird -> {
                detailItem?.takeIf { it.photos.isNotEmpty() }?.also {
                    presentPhotoActivity(2)
                }
            }
            R.id.imageButtonForth -> {
                detailItem?.takeIf { it.photos.isNotEmpty() }?.also {
                    presentPhotoActivity(3)
                }
            }
            // The first argument is the tapped entry's category, not this screen's: attraction for
            // a food sender, food otherwise. This matches the top heading set in onViewCreated.
            R.id.cardViewTopFirst -> {
                topMoreItems?.getOrNull(0)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainFoodFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainFoodFragment
                        }, it
                    )
                }
            }
            R.id.cardViewTopSecond -> {
                topMoreItems?.getOrNull(1)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainFoodFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainFoodFragment
                        }, it
                    )
                }
            }
            R.id.cardViewTopThird -> {
                topMoreItems?.getOrNull(2)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainFoodFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainFoodFragment
                        }, it
                    )
                }
            }
            R.id.buttonMoreTop -> {
                // Acts only when the top list has a third entry. It passes this screen's sender
                // plus the top list's category as the destination.
                topMoreItems?.getOrNull(2)?.also {
                    delegate?.detailDidSelectMore(
                        sender,
                        if (sender == R.id.mainFoodFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainFoodFragment
                        }
                    )
                }
            }
            // The bottom list's category is attraction for a hotel sender and hotel otherwise,
            // matching the bottom heading.
            R.id.cardViewBottomFirst -> {
                bottomMoreItems?.getOrNull(0)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainHotelFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainHotelFragment
                        }, it
                    )
                }
            }
            R.id.cardViewBottomSecond -> {
                bottomMoreItems?.getOrNull(1)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainHotelFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainHotelFragment
                        }, it
                    )
                }
            }
            R.id.cardViewBottomThird -> {
                bottomMoreItems?.getOrNull(2)?.also {
                    delegate?.detailDidSelectMore(
                        if (sender == R.id.mainHotelFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainHotelFragment
                        }, it
                    )
                }
            }
            R.id.buttonMoreBottom -> {
                // Acts only when the bottom list has a third entry, passing this screen's sender
                // and the bottom list's category as the destination.
                bottomMoreItems?.getOrNull(2)?.also {
                    delegate?.detailDidSelectMore(
                        sender,
                        if (sender == R.id.mainHotelFragment) {
                            R.id.mainAttractionFragment
                        } else {
                            R.id.mainHotelFragment
                        }
                    )
                }
            }
        }
    }

    /**
     * Opens the photo screen by category, place id and slot index. The pager's click instead
     * passes the image URLs themselves.
     */
    private fun presentPhotoActivity(index: Int) {
        Intent(context, PhotoActivity::class.java).apply {
            putExtra("com.jason.traveltaiwan.SENDER", sender)
            putExtra(Intent.EXTRA_UID, detailItem?.item?.id)
            putExtra("com.jason.traveltaiwan.INDEX", index)
        }.also {
            startActivity(it)
        }
    }

    /**
     * Pages come straight from detailItem.images. isViewFromObject compares by identity, which
     * works because instantiateItem returns the page view itself as its key.
     */
    private inner class DetailPagerAdapter : PagerAdapter(), View.OnClickListener {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The root of cell_image_pager must be an ImageButton, or this cast throws.
            return (LayoutInflater.from(context).inflate(R.layout.cell_image_pager, container, false) as ImageButton).also {
                it.setOnClickListener(this)
                thumbnailRequestBuilder.load(detailItem?.images?.get(position)).into(it)
                container.addView(it)
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * 0 while there is no detail or no image list, so the pager and its indicator stay empty.
         */
        override fun getCount() = detailItem?.images?.size ?: 0

        /**
         * Opens the photo screen at the page now showing, with every image URL passed as an array.
         */
        override fun onClick(v: View?) {
            detailItem?.images?.also { images ->
                Intent(context, PhotoActivity::class.java).apply {
                    putExtra("com.jason.traveltaiwan.INDEX", viewPager.currentItem)
                    putExtra("com.jason.traveltaiwan.IMAGE", images.toTypedArray())
                }.also {
                    startActivity(it)
                }
            }
        }

    }

}
