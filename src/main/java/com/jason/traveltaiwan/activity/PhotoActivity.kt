/*
 * A full-screen swipeable photo viewer whose label shows the current page number against the
 * total. It takes photos from one of three sources, checked in a fixed order: image URLs passed in
 * the launching intent, photos downloaded for the item picked by the sender place-kind id, or the stored
 * user's photos. onCreate reads the intent extras and attaches the pager adapter, and onResume
 * decides whether a download is needed. Each network callback fills its list, refreshes the
 * adapter and label, and hides the progress bar. The adapter and onPageSelected check the sources
 * in the same order, so the first non-null list sets the page count, the URLs and the label.
 */
package com.jason.traveltaiwan.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.Photo
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentRequestErrorAlert

import kotlinx.android.synthetic.main.activity_photo.*

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as its own page change listener so the label follows swipes.
 */
class PhotoActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    var detailPhotos: List<Photo>? = null
    /**
     * Each inner list is one photo: its first string is loaded as the image URL and its last
     * string is shown as the name. For example, ["u", "n"] shows u with the label name n.
     */
    var userPhotos: List<List<String>>? = null
    private var detailImages: Array<String>? = null
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Stays -1 when the intent has no sender id; onResume then switches to user-photo mode.
     */
    private var sender = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        sender = intent.getIntExtra("com.jason.traveltaiwan.SENDER", -1)
        detailImages = intent.getStringArrayExtra("com.jason.traveltaiwan.IMAGE")
        // Built before the adapter is attached, because instantiateItem loads every page through
        // this shared builder.
        requestBuilder = Glide.with(this).asDrawable().transition(DrawableTransitionOptions.withCrossFade())

        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = PhotoPagerAdapter()
    }

    override fun onResume() {
        super.onResume()
        val images = detailImages

        // Images passed in the intent take priority and need no network request.
        if (images.isNullOrEmpty().not()) {
            val index = intent.getIntExtra("com.jason.traveltaiwan.INDEX", 0)
            // The intent's start page applies on the first resume only; later ones keep the page
            // the user swiped to.
            intent.removeExtra("com.jason.traveltaiwan.INDEX")
            // For index 0 the label is written here, because the pager already shows its page and
            // onPageSelected may not fire; jumping to any other page lets onPageSelected write it.
            if (index == 0) {
                textView.text = getString(R.string.format_detail_photo_label, viewPager.currentItem + 1, images?.size ?: 0)
            } else {
                viewPager.setCurrentItem(index, false)
            }
            progressBar.visibility = View.INVISIBLE
            return
        }

        // The downloaded lists survive later onResume calls, so returning to the screen does not
        // fetch again once a list is filled.
        if (sender != -1) {
            val list = detailPhotos
            if (list.isNullOrEmpty()) {
                downloadDetailPhoto()
            } else {
                progressBar.visibility = View.INVISIBLE
            }
        } else {
            val list = userPhotos
            if (list.isNullOrEmpty()) {
                downloadUserPhoto()
            } else {
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    override fun onStop() {
        // Stops requests still in flight once the screen is hidden; the lists stay empty, so the
        // next onResume starts the download again.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun downloadDetailPhoto() {
        // The path and the query parameter name are both chosen by sender; any other sender value
        // returns without sending a request.
        val path = when (sender) {
            R.id.mainAttractionFragment -> Constant.Service.PATH_GET_FACILITY_PHOTOS
            R.id.mainFoodFragment -> Constant.Service.PATH_GET_DISH_PHOTOS
            R.id.mainHotelFragment -> Constant.Service.PATH_GET_ROOM_PHOTOS
            else -> null
        }?: return

        val urlBuilder = HttpUrl.parse(Constant.Service.standard(path).toString())?.newBuilder() ?: return
        val requestBuilder = Request.Builder()

        val queryName = when (sender) {
            R.id.mainAttractionFragment -> "spot_id"
            R.id.mainFoodFragment -> "res_id"
            R.id.mainHotelFragment -> "hotel_id"
            else -> null
        } ?: return
        // The item id comes from EXTRA_UID, and the string "-1" is sent when that extra is
        // missing.
        urlBuilder.addQueryParameter(queryName, intent.getIntExtra(Intent.EXTRA_UID, -1).toString())

        requestBuilder.url(urlBuilder.build())
        okHttpClient.newCall(requestBuilder.build()).enqueue(object: OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultArray != null) {
                    val gson = Gson()
                    // The adapter later reads each Photo's picUrl as the page URL.
                    detailPhotos = gson.fromJson(resultArray.toString(), object : TypeToken<List<Photo>>() {}.type)
                    // Makes the adapter count pages again, since getCount returned 0 while the
                    // list was null.
                    viewPager.adapter?.notifyDataSetChanged()

                    val index = intent.getIntExtra("com.jason.traveltaiwan.INDEX", 0)
                    if (index == 0) {
                        textView.text = getString(R.string.format_detail_photo_label, 1, detailPhotos?.size ?: 0)
                    } else {
                        viewPager.setCurrentItem(index, false)
                    }
                    progressBar.visibility = View.INVISIBLE
                } else {
                    // When the alert's callback receives true, the whole request is sent again by
                    // calling this method.
                    this@PhotoActivity.presentRequestErrorAlert {
                        if (it) downloadDetailPhoto()
                    }
                }
            }
        })
    }

    internal fun downloadUserPhoto() {
        // With no stored user_id, the empty-state text is shown and no request is made.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(Constant.Preference.USER_ID).not()) {
            textViewEmpty.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE
            return
        }

        val urlBuilder = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_USER_PHOTOS).toString())?.newBuilder() ?: return
        val requestBuilder = Request.Builder()
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        urlBuilder.addQueryParameter("user_id", sp.getInt(Constant.Preference.USER_ID, -1).toString())
        // The fb_id parameter takes the stored facebook_id string.
        urlBuilder.addQueryParameter("fb_id", sp.getString(Constant.Preference.FACEBOOK_ID, null))
        requestBuilder.url(urlBuilder.build())
        okHttpClient.newCall(requestBuilder.build()).enqueue(object: OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                if (success && resultObject != null) {
                    // The photos are read from res_photos; if that array is missing, the list
                    // stays null but the progress bar is still hidden.
                    val array = resultObject.optJSONArray("res_photos")

                    if (array != null) {
                        val gson = Gson()
                        userPhotos = gson.fromJson(array.toString(), object : TypeToken<List<List<String>>>() {}.type)
                        viewPager.adapter?.notifyDataSetChanged()
                        val index = 0
                        // The label for page 1 uses the last string of the first photo as its
                        // name.
                        val name = userPhotos?.firstOrNull()?.lastOrNull()
                        val count = userPhotos?.size ?: 0
                        textView.text = getString(R.string.format_user_photo_label, name, index + 1, count)
                    }
                    progressBar.visibility = View.INVISIBLE
                } else {
                    this@PhotoActivity.presentRequestErrorAlert {
                        if (it) downloadUserPhoto()
                    }
                }
            }
        })
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Checks the sources in the same order as the adapter; each return leaves onPageSelected,
        // so only the first non-null source writes the label.
        detailImages?.apply {
            textView.text = getString(R.string.format_detail_photo_label, position + 1, size)
            return
        }

        detailPhotos?.apply {
            textView.text = getString(R.string.format_detail_photo_label, position + 1, size)
            return
        }

        userPhotos?.apply {
            // position comes from the pager, and the pager's pages were counted from this same
            // list.
            textView.text = getString(R.string.format_user_photo_label, get(position).lastOrNull(), position + 1, size)
            return
        }
    }

    private inner class PhotoPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The cell layout's root view is the image button itself
            val layout = LayoutInflater.from(this@PhotoActivity).inflate(R.layout.cell_image_pager, container, false)
            // The cast to ImageButton relies on the inflated root view being that button.
            requestBuilder.load(getUrl(position)).into(layout as ImageButton)
            container.addView(layout)
            return layout
        }

        private fun getUrl(position: Int): String? {
            // Priority matches getCount, so each URL index lines up with the page count of the
            // same source.
            detailImages?.apply {
                return get(position)
            }
            detailPhotos?.apply {
                return get(position).picUrl
            }
            userPhotos?.apply {
                return get(position).firstOrNull()
            }
            return null
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The object handed back here is the view returned by instantiateItem.
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page's key object is its own view, so the comparison is a simple identity
            // check.
            return view == obj
        }

        override fun getCount(): Int {
            // Returns 0 until some source is set, which gives an empty pager while a download is
            // pending.
            detailImages?.apply {
                return size
            }
            detailPhotos?.apply {
                return size
            }
            userPhotos?.apply {
                return size
            }
            return 0
        }
    }


}
