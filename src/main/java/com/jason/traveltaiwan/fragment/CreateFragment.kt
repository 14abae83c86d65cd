/*
 * Builds a form for creating a spot, restaurant or hotel and submits it in three stages. The
 * sender row id picks the kind. In onCreate it observes view models held by the parent fragment,
 * which other screens fill with name, address, categories, time, phone and description; images
 * come back through onActivityResult. Finishing from the menu runs postData, then uploadImage to
 * S3, then postImage, which sends each uploaded picture's URL together with the new place's id.
 * While these requests run, the loading overlay is visible, and that visibility blocks both row
 * clicks and the menu.
 */
package com.jason.traveltaiwan.fragment

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.activity.UploadImageActivity
import com.jason.traveltaiwan.model.Category
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getFileFromUri
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentRequestErrorAlert

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * The hosting activity must implement CreateFragmentDelegate for row taps to reach it, and the
 * fragment must sit inside a parent fragment that holds the view models it observes and writes.
 */
class CreateFragment: Fragment(), View.OnClickListener {

    /**
     * createDidSelect receives the tapped row's view id, while createDidSelectCategory receives
     * the sender argument, which is the place kind rather than a view id.
     */
    interface CreateFragmentDelegate {
        fun createDidSelect(sender: Int)
        fun createDidSelectCategory(sender: Int)
    }

    /**
     * postImage sets id on the parent fragment's instance of this view model to the created
     * place's id, so anything observing it there learns which place was made.
     */
    class ViewModel(var id: MutableLiveData<Int> = MutableLiveData()) : android.arch.lifecycle.ViewModel()

    /**
     * Stays null when the attached context does not implement the interface; row taps are then
     * ignored.
     */
    private var delegate: CreateFragmentDelegate? = null
    private var name: String? = null
    /**
     * City, county and display text; the third part is shown and sent as the address, while the
     * ids of the first two go out as city_id and county_id.
     */
    private var address: Triple<City, County, String>? = null
    private var categories: List<Category> = emptyList()
    private var time: String? = null
    private var phone: String? = null
    private var description: String? = null
    /**
     * Replaced as a whole by each result from UploadImageActivity, never appended to.
     */
    private var images: List<Uri> = emptyList()
    /**
     * One client per fragment, so onStop can cancel every request this screen has queued.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Holds one of three row view ids and picks the title, endpoints, response id keys and S3 key
     * format; any other value leaves the title null and makes postData return without a request.
     */
    var sender: Int = 0

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Safe cast: a context that does not implement the delegate gives null instead of
        // throwing.
        delegate = context as? CreateFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the finish item never appears.
        setHasOptionsMenu(true)
        arguments?.let {
            // getInt falls back to 0 when the key is absent, which matches none of the three
            // kinds.
            sender = it.getInt("com.jason.traveltaiwan.SENDER")
        }

        parentFragment?.let {
            // Each block clears the shared value before observing, so input left from an earlier
            // form is not delivered here, and the observer skips null. Observers follow the
            // fragment's lifecycle, not the view's, so values that arrive while the view is gone
            // are kept in fields and reapplied in onViewCreated.
            it.getViewModel(NameFragment.ViewModel::class.java, javaClass.name)?.let {
                it.name.value = null
                it.name.observe(this, Observer {
                    if (it != null) {
                        name = it
                        view?.let { it.findViewById<TextView>(R.id.textViewName).text = name }
                    }
                })
            }
        }

        parentFragment?.let {
            // Fetched without a key, unlike the name view model, which is keyed by this class's
            // name.
            it.getViewModel(AddressFragment.ViewModel::class.java)?.let {
                it.address.value = null
                it.address.observe(this, Observer {
                    if (it != null) {
                        address = it
                        view?.let {
                            it.findViewById<TextView>(R.id.textViewAddress).text = address?.third
                        }
                    }
                })
            }
        }

        parentFragment?.let {
            it.getViewModel(CategoryFragment.ViewModel::class.java)?.let {
                it.categories.value = null
                it.categories.observe(this, Observer {
                    if (it != null) {
                        categories = it
                        view?.let {
                            // Names are shown joined by spaces, for example categories Cafe and
                            // Museum show as "Cafe Museum".
                            it.findViewById<TextView>(R.id.textViewCategory).text = categories.joinToString(" ") { it.name }
                        }
                    }
                })
            }
        }

        parentFragment?.let {
            // Keyed by the row id, so time, phone and description each get their own
            // TextInputFragment view model even though they share a class.
            it.getViewModel(TextInputFragment.ViewModel::class.java, R.id.linearLayoutTime.toString())?.let {
                it.text.value = null
                it.text.observe(this, Observer {
                    if (it != null) {
                        time = it
                        view?.let {
                            it.findViewById<TextView>(R.id.textViewTime).text = time
                        }
                    }
                })
            }
        }

        parentFragment?.let {
            it.getViewModel(TextInputFragment.ViewModel::class.java, R.id.linearLayoutPhone.toString())?.let {
                it.text.value = null
                it.text.observe(this, Observer {
                    if (it != null) {
                        phone = it
                        view?.let {
                            it.findViewById<TextView>(R.id.textViewPhone).text = phone
                        }
                    }
                })
            }
        }

        parentFragment?.let {
            it.getViewModel(TextInputFragment.ViewModel::class.java, R.id.linearLayoutDescription.toString())?.let {
                it.text.value = null
                it.text.observe(this, Observer {
                    if (it != null) {
                        description = it
                        view?.let {
                            it.findViewById<TextView>(R.id.textViewDescription).text = description
                        }
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_create, parent, false)
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        activity?.let {
            it.getViewModel(MainActivity.ViewModel::class.java)?.let {
                // Sets the activity's title from the place kind; with an unknown sender the title
                // becomes null.
                it.title?.value = when (sender) {
                    R.id.linearLayoutSpot -> getString(R.string.profile_create_attraction)
                    R.id.linearLayoutRestaurant -> getString(R.string.profile_create_food)
                    R.id.linearLayoutHotel -> getString(R.string.profile_create_hotel)
                    else -> null
                }
            }
        }

        // All seven rows share onClick, which tells them apart by view id.
        view.findViewById<View>(R.id.linearLayoutName).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutAddress).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutCategory).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutImage).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutTime).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutPhone).setOnClickListener(this)
        view.findViewById<View>(R.id.linearLayoutDescription).setOnClickListener(this)

        // Reapplies values received while the view was destroyed, for example after returning from
        // a child screen.
        name?.let {
            view.findViewById<TextView>(R.id.textViewName).text = it
        }

        address?.let {
            view.findViewById<TextView>(R.id.textViewAddress).text = it.third
        }

        if (categories.isNotEmpty()) {
            view.findViewById<TextView>(R.id.textViewCategory).text = categories.joinToString(" ") { it.name }
        }

        if (images.isNotEmpty()) {
            // Shows the image count through a format string, for example 3 when three images were
            // picked.
            view.findViewById<TextView>(R.id.textViewImage).text = getString(R.string.format_create_image, images.size)
        }

        time?.let {
            view.findViewById<TextView>(R.id.textViewTime).text = it
        }

        phone?.let {
            view.findViewById<TextView>(R.id.textViewPhone).text = it
        }

        description?.let {
            view.findViewById<TextView>(R.id.textViewDescription).text = it
        }
    }

    override fun onStop() {
        // Cancels the running and queued requests of postData and postImage when the screen stops.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?, menuInflater: MenuInflater?) {
        menuInflater?.inflate(R.menu.menu_fragment_create, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A loading overlay that is not GONE means a submission is in progress, so the finish item
        // is passed to the default handler instead.
        if (view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility != View.GONE) {
            return super.onOptionsItemSelected(item)
        }
        return when (item?.itemId) {
            R.id.menu_finish_create -> {
                // Name, address, at least one category and at least one image are required; time,
                // phone and description may stay null.
                if (name != null && address != null && categories.isNotEmpty() && images.isNotEmpty()) {
                    view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.VISIBLE
                    postData()
                } else {
                    Toast.makeText(context, R.string.create_hint, Toast.LENGTH_SHORT).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            Constant.RequestCode.IMAGE -> {
                // When the extra is missing, for example because the picker was cancelled, the
                // previously chosen images are kept.
                intent?.getParcelableArrayExtra("com.jason.traveltaiwan.IMAGE")?.let {
                    images = it.map { it as Uri }
                    view?.let {
                        it.findViewById<TextView>(R.id.textViewImage).text = getString(R.string.format_create_image, images.size)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    fun postData() {
        // Indeterminate while the place itself is posted, because there is no count to show yet.
        view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.VISIBLE

        // The endpoint depends on the kind; for an unknown sender, postData returns here without
        // sending anything.
        HttpUrl.parse(Constant.Service.standard(when (sender) {
            R.id.linearLayoutSpot -> Constant.Service.PATH_CREATE_SPOT
            R.id.linearLayoutRestaurant -> Constant.Service.PATH_CREATE_RESTAURANT
            R.id.linearLayoutHotel -> Constant.Service.PATH_CREATE_HOTEL
            else -> return
        }).toString())?.newBuilder()?.let { urlBuilder ->
            val requestBuilder = Request.Builder()

            urlBuilder.addQueryParameter("name", name)
            urlBuilder.addQueryParameter("address", address?.third)
            // Category ids are joined by commas, for example ids 3 and 7 give "3,7".
            urlBuilder.addQueryParameter("category", categories.joinToString(",") { it.id.toString() })
            urlBuilder.addQueryParameter("weekday_open_text", time)
            urlBuilder.addQueryParameter("phone", phone)
            urlBuilder.addQueryParameter("description", description)
            urlBuilder.addQueryParameter("city_id", address?.first?.id.toString())
            urlBuilder.addQueryParameter("county_id", address?.second?.id.toString())

            // An empty form body makes this a POST while all the data travels in the query string.
            requestBuilder.post(okhttp3.FormBody.Builder().build())
            requestBuilder.url(urlBuilder.build())
            okHttpClient.newCall(requestBuilder.build()).enqueue(object: OkHttpCallback() {
                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    // The created id is read under a key that depends on the kind; optInt yields 0
                    // when the key is absent and -1 is used for an unknown kind.
                    if (success && resultObject != null) {
                        uploadImage(when (sender) {
                            R.id.linearLayoutSpot -> resultObject.optInt("spot_id")
                            R.id.linearLayoutRestaurant -> resultObject.optInt("res_id")
                            R.id.linearLayoutHotel -> resultObject.optInt("hotel_id")
                            else -> -1
                        })
                    } else {
                        // Yes retries the whole place post; no hides the overlay so the form can
                        // be edited again.
                        this@CreateFragment.presentRequestErrorAlert(R.string.alert_post_review_error_title) { yes ->
                            if (yes) {
                                postData()
                            } else {
                                view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.GONE
                            }
                        }
                    }
                }
            })
        }
    }

    fun uploadImage(responseId: Int) {
        // With no images there is nothing to upload, so success is shown and the screen is left.
        if (images.isNotEmpty()) {
            // Switches the bar to determinate mode, counting finished files rather than bytes.
            view!!.findViewById<ProgressBar>(R.id.progressBar).progress = 0
            view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false

            TransferUtility.builder()
                .context(context?.applicationContext)
                .defaultBucket(Constant.S3_BUCKET)
                .s3Client(AmazonS3Client(CognitoCachingCredentialsProvider(context?.applicationContext,
                    "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1), Region.getRegion(Regions.AP_NORTHEAST_1))).build().let { transferUtility ->
                val files = ArrayList<Pair<String, File>>()

                // With no context or an unknown kind no key format is found, files stays empty and
                // every image counts as failed.
                context?.let { context ->
                    val keyFormat = when (sender) {
                        R.id.linearLayoutSpot -> Constant.FORMAT_CREATE_SPOT_PATH
                        R.id.linearLayoutRestaurant -> Constant.FORMAT_CREATE_RESTAURANT_PATH
                        R.id.linearLayoutHotel -> Constant.FORMAT_CREATE_HOTEL_PATH
                        else -> null
                    }

                    keyFormat?.let { path ->
                        val dateFormatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                        // The email falls back to "unknown" when none is stored, and it becomes
                        // part of each S3 key.
                        val email = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.EMAIL, "unknown")

                        // Each key is the format filled with the current time, the email and the
                        // index; the index keeps keys distinct when several are made in the same
                        // second. Uris that do not resolve to a file are skipped, so files can be
                        // shorter than images.
                        for (i in 0 until images.size) {
                            context.contentResolver.getFileFromUri(context, images[i])?.let {
                                files.add(Pair(
                                    String.format(path, dateFormatter.format(Date()), email, i),
                                    it
                                ))
                            }
                        }
                    }
                }

                // If no image resolved to a file, nothing is uploaded and all of them count as
                // failed.
                if (files.isEmpty()) {
                    // postImage then finds no successes and reports 0 uploaded out of images.size.
                    postImage(responseId, images.map { Pair(it.toString(), false) })
                } else {
                    // Every file adds exactly one step, whether it is missing, completed or
                    // failed; the step that reaches max calls postImage. For example, with 3 files
                    // where one is missing and two complete, progress goes 1, 2, 3, and reaching 3
                    // triggers it.
                    view!!.findViewById<ProgressBar>(R.id.progressBar).max = files.size
                    val results = ArrayList<Pair<String, Boolean>>()
                    // Maps each S3 key to its transfer id, because listener callbacks only receive
                    // the id as requestTag.
                    val uploads = ArrayList<Pair<String, Int?>>()

                    files.forEach {
                        if (!it.second.exists()) {
                            results.add(Pair(it.first, false))
                            // A missing file counts on the bar like a finished transfer, and the
                            // remaining uploads are still queued.
                            val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress + 1
                            if (progress >= view!!.findViewById<ProgressBar>(R.id.progressBar).max) {
                                postImage(responseId, results)
                            } else {
                                view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                            }
                            return@forEach
                        }

                        // The upload goes to the default bucket set on the builder above, under
                        // the generated key.
                        transferUtility.upload(it.first, it.second).let {
                            uploads.add(Pair(it.key, it.id))

                            it.setTransferListener(object: TransferListener {
                                override fun onStateChanged(requestTag: Int, state: TransferState?) {
                                    // After the screen is left its view is gone, and the upload is
                                    // dropped.
                                    view ?: return
                                    when (state) {
                                        TransferState.COMPLETED -> {
                                            // Looks up the key for this transfer and records it as
                                            // a success.
                                            uploads.filter { it.second == requestTag }.firstOrNull()?.first?.let {
                                                results.add(Pair(it, state == TransferState.COMPLETED))
                                            }

                                            val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress + 1
                                            if (progress >= view!!.findViewById<ProgressBar>(R.id.progressBar).max) {
                                                postImage(responseId, results)
                                            } else {
                                                // Animated progress is only available from API 24.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(progress, true)
                                                } else {
                                                    view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                                                }
                                            }
                                        }
                                        else -> {}
                                    }
                                }

                                // Byte-level progress is ignored, since the bar counts files.
                                override fun onProgressChanged(requestTag: Int, bytesCurrent: Long, bytesTotal: Long) {}

                                // A failed transfer still counts as finished so that postImage
                                // runs once every file is accounted for.
                                override fun onError(requestTag: Int, ex: Exception?) {
                                    view ?: return
                                    uploads.filter { it.second == requestTag }.firstOrNull()?.first?.let {
                                        results.add(Pair(it, false))
                                    }
                                    val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress + 1
                                    // files.size equals the bar's max, so this is the same
                                    // completion test as in onStateChanged.
                                    if (progress >= files.size) {
                                        postImage(responseId, results)
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(progress, true)
                                        } else {
                                            view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
            }
        } else {
            Toast.makeText(context, R.string.review_success, Toast.LENGTH_SHORT).show()
            activity?.onBackPressed()
        }
    }

    private fun postImage(responseId: Int, results: List<Pair<String, Boolean>>) {
        // Only keys whose upload succeeded are sent; failures count only toward the final message.
        val images = results.filter { it.second }

        if (images.isEmpty()) {
            // With no successful upload, it reports 0 out of the total and leaves without calling
            // the service.
            Toast.makeText(context, getString(R.string.format_review_upload, 0, results.size), Toast.LENGTH_SHORT).show()
            activity?.onBackPressed()
            return
        }

        // Uses VERSION_2 of the service; an unknown kind returns without a request.
        HttpUrl.parse(Constant.Service.standard(when (sender) {
            R.id.linearLayoutSpot -> Constant.Service.PATH_POST_SPOT_PHOTO
            R.id.linearLayoutRestaurant -> Constant.Service.PATH_POST_RES_PHOTO
            R.id.linearLayoutHotel -> Constant.Service.PATH_POST_HOTEL_PHOTO
            else -> return
        }, Constant.Service.VERSION_2).toString())?.newBuilder()?.let { httpBuilder ->
            val facebookId = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null)
            // Counts responses, successful or not; it is only touched from the enqueued callbacks.
            var result = 0

            view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true

            // One request per uploaded image, with the picture URL built as the bucket URL plus
            // the S3 key.
            images.map { Constant.S3_BUCKET_URL + it.first }.forEach {
                val requestBuilder = Request.Builder()

                // Start from the base URL so that parameters of previous requests are not carried over.
                val urlBuilder = httpBuilder.build().newBuilder()
                // The id parameter name differs from the keys read in postData's response, for
                // example restaurant_id here against res_id there.
                when (sender) {
                    R.id.linearLayoutSpot -> "spot_id"
                    R.id.linearLayoutRestaurant -> "restaurant_id"
                    R.id.linearLayoutHotel -> "hotel_id"
                    else -> null
                }?.let {
                    urlBuilder.addQueryParameter(it, responseId.toString())
                }
                facebookId?.let { urlBuilder.addQueryParameter("fb_id", it) }
                urlBuilder.addQueryParameter("pic_url", it)

                requestBuilder.post(okhttp3.FormBody.Builder().build())
                requestBuilder.url(urlBuilder.build())
                okHttpClient.newCall(requestBuilder.build()).enqueue(object : OkHttpCallback() {
                    override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                        (parentFragment?.let { it.getViewModel(CreateFragment.ViewModel::class.java)?.id })?.let { it.value = responseId }

                        // Finishes after the last response. For example, with 4 results of which 3
                        // uploaded, the third response shows the counts 3 and 1 and then goes
                        // back.
                        if (++result >= images.size) {
                            Toast.makeText(context, getString(R.string.format_review_upload, images.size, results.size - images.size), Toast.LENGTH_SHORT).show()
                            activity?.onBackPressed()
                        }
                    }
                })
            }
        }
    }

    override fun onClick(v: View?) {
        // Ignores row taps while a submission is in progress.
        if (view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility == View.VISIBLE) {
            return
        }

        when (v?.id) {
            R.id.linearLayoutImage -> {
                startActivityForResult(Intent(context, UploadImageActivity::class.java), Constant.RequestCode.IMAGE)
            }
            R.id.linearLayoutCategory -> {
                // Passes the sender argument, or 0 when it is missing, rather than the row's own
                // id.
                delegate?.createDidSelectCategory(arguments?.getInt("com.jason.traveltaiwan.SENDER") ?: 0)
            }
            else -> {
                // Every other row, including name, address, time, phone and description, is
                // forwarded with its view id.
                v?.let { delegate?.createDidSelect(it.id) }
            }
        }
    }
}
