/*
 * Lets a signed-in user rate and describe a hotel, restaurant or spot, attach gallery photos, and
 * post it all. postReview sends the review first and stores the returned review id in the parent
 * fragment's ViewModel. uploadImage then sends each picked image to S3 through TransferUtility,
 * and postImage registers each uploaded image's URL against that review. The `sender` argument
 * chooses the endpoint, the id query name and the S3 key format at each step; an unrecognised
 * sender ends the chain quietly. The loading overlay's visibility also acts as a busy flag:
 * posting is allowed only while it is gone, and onStop cancels all calls and hides it.
 */
package com.jason.traveltaiwan.fragment

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.LoginActivity
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getFileFromUri
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentPermissionAlert
import com.jason.traveltaiwan.utility.presentRequestErrorAlert

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ReviewFragment : Fragment(), View.OnClickListener {

    /**
     * Obtained from the parent fragment; postReview writes the new review id into it so the parent
     * can react once the review exists.
     */
    class ViewModel(var reviewId: MutableLiveData<Int> = MutableLiveData()) : android.arch.lifecycle.ViewModel()

    /**
     * Set once the login screen has been launched from the enter animation, so a second
     * onAnimationEnd does not launch it again. It is not saved in the instance state.
     */
    private var relaunch: Boolean = false
    /**
     * The permissions last requested by onClick, kept across recreation so
     * onRequestPermissionsResult can check the grants against them position by position.
     */
    private var permissions: Array<String>? = null
    /**
     * Destination id of the screen that opened this one, compared against R.id.mainHotelFragment,
     * mainFoodFragment and mainAttractionFragment. It stays 0 without arguments, so every `when`
     * on it falls to `else`.
     */
    private var sender: Int = 0
    /**
     * One client for every call, so onStop can cancel all queued and running calls through its
     * dispatcher.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Picked image URIs in display order. Adapter positions equal indices here, and each pick
     * replaces the list with a longer one.
     */
    private var images: List<Uri> = emptyList()
    /**
     * Shared by every adapter cell; it is built in onCreate, so nothing may bind cells before
     * that.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray("com.jason.traveltaiwan.PERMISSIONS")
        }

        arguments?.let {
            sender = it.getInt("com.jason.traveltaiwan.SENDER")
        }

        // Bound to this fragment's lifecycle, with a cross-fade applied to every image it loads.
        requestBuilder = Glide.with(this)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clears the title held in the activity's shared ViewModel while this screen is shown.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null

        view.findViewById<Button>(R.id.buttonAttachPhoto).setOnClickListener(this)

        arguments?.let {
            view.findViewById<TextView>(R.id.textViewName).text = it.getString("com.jason.traveltaiwan.NAME")
            view.findViewById<RatingBar>(R.id.ratingBar).rating = it.getFloat("com.jason.traveltaiwan.RATING")
        }

        // Horizontal strip of the attached photos; the adapter reads `images` directly, so only
        // notify calls are needed after a pick.
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = ReviewAdapter()

        // The same ProgressBar is reused: indeterminate while posting, then a count of finished
        // files during uploads.
        view.findViewById<ProgressBar>(R.id.progressBar).progress = 0
    }

    /**
     * Uses the inherited animation or loads `nextAnim`. A 0 or invalid id makes loadAnimation
     * throw, which yields null, so no listener is attached and no login prompt is shown in that
     * case.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return (super.onCreateAnimation(transit, enter, nextAnim) ?: try {
            AnimationUtils.loadAnimation(context, nextAnim)
        } catch (e: Exception) {
            null
        })?.also { animation ->
            // Without a stored user, ask for a login once the enter animation has finished
            if (enter && !PreferenceManager.getDefaultSharedPreferences(context).contains(Constant.Preference.USER_ID)) {
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        if (!relaunch) {
                            relaunch = true
                            startActivityForResult(Intent(context, LoginActivity::class.java), Constant.RequestCode.PROFILE)
                        }
                    }
                })
            }
        }
    }

    /**
     * Persists the pending permission request so a result that arrives after recreation can still
     * be matched.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArray("com.jason.traveltaiwan.PERMISSIONS", permissions)
        super.onSaveInstanceState(outState)
    }

    /**
     * Hides the soft keyboard for whichever view holds focus, using that view's window token,
     * before the screen pauses.
     */
    override fun onPause() {
        activity?.let { context ->
            context.currentFocus?.let { view ->
                (this@ReviewFragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let { manager ->
                    manager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }

        super.onPause()
    }

    /**
     * Cancels any review or photo post in flight and hides the overlay. This also re-enables the
     * post menu item when the screen returns.
     */
    override fun onStop() {
        okHttpClient.dispatcher().cancelAll()
        view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.GONE

        super.onStop()
    }

    /**
     * For IMAGE, new URIs are appended and only the new range is announced. For example, with 2
     * images already shown and 3 picked, index is 2 and three items are inserted at positions 2 to
     * 4.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constant.RequestCode.IMAGE -> if (resultCode == Activity.RESULT_OK) {
                val index = images.size
                val list = arrayListOf<Uri>()
                // Many pickers put a single pick in both data and clipData; it is added once.
                data?.data?.takeIf { data.clipData == null }?.let { list.add(it) }
                data?.clipData?.let {
                    // When itemCount is 0 the range 0..-1 is empty and nothing is added.
                    for (i in 0..it.itemCount.minus(1)) {
                        list.add(it.getItemAt(i).uri)
                    }
                }
                images = images + list
                view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemRangeInserted(index, list.count())
            }
            // Leaving the login screen without success also leaves this screen, because posting
            // needs a stored user.
            Constant.RequestCode.PROFILE -> if (resultCode != Activity.RESULT_OK) {
                activity?.onBackPressed()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A grant counts only when the name at the same index matches the stored request. With request
     * [READ_EXTERNAL_STORAGE] and result [granted], pass is 1, so the attach button is clicked
     * again and now opens the picker. Arrays of any other length go to super with no alert.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Constant.RequestCode.PERMISSION -> {
                var pass = 0
                if (this.permissions?.size != permissions.size || this.permissions?.size != grantResults.size) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } else {
                    for (i in permissions.indices) {
                        if (this.permissions?.get(i) == permissions[i] && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            ++pass
                        }
                    }
                    if (pass != permissions.size) {
                        presentPermissionAlert(R.string.alert_permission_photo)
                    } else {
                        view!!.findViewById<Button>(R.id.buttonAttachPhoto).performClick()
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_review, menu)
    }

    /**
     * While the loading overlay is visible, the post item falls through to super, so a second tap
     * cannot start a second post.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility == View.GONE) {
            when (item?.itemId) {
                R.id.menu_post_review -> {
                    postReview()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the busy overlay, then posts the review with every value in the query string. On
     * success it hands the review id to uploadImage. On failure the alert either retries the whole
     * method or just hides the overlay.
     */
    fun postReview() {
        view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.VISIBLE

        val builder = when (sender) {
            // The path is chosen by the calling screen; any other sender leaves builder null, and
            // nothing is sent while the overlay stays shown.
            R.id.mainHotelFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_HOTEL_REVIEW, Constant.Service.VERSION_2).toString())?.newBuilder()
            R.id.mainFoodFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_RESTAURANT_REVIEW, Constant.Service.VERSION_2).toString())?.newBuilder()
            R.id.mainAttractionFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_SPOT_REVIEW, Constant.Service.VERSION_2).toString())?.newBuilder()
            else -> null
        }

        if (builder != null) {
            val request = Request.Builder()

            val queryName = when (sender) {
                R.id.mainHotelFragment -> "hotel_id"
                R.id.mainFoodFragment -> "restaurant_id"
                R.id.mainAttractionFragment -> "spot_id"
                else -> null
            }

            if (queryName != null) {
                // The place id comes from Intent.EXTRA_UID in the arguments, with -1 when the key
                // is absent.
                builder.addQueryParameter(queryName, arguments?.getInt(Intent.EXTRA_UID, -1).toString())
            }

            builder.addQueryParameter("rating", view!!.findViewById<RatingBar>(R.id.ratingBar).rating.toString())
            builder.addQueryParameter("text", view!!.findViewById<EditText>(R.id.editText).text.toString())
            builder.addQueryParameter("fb_id", PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null))

            // An empty form body makes this a POST; all data travels in the URL.
            request.post(FormBody.Builder().build())
            request.url(builder.build())

            okHttpClient.newCall(request.build()).enqueue(object : OkHttpCallback() {
                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    if (!success || resultObject == null) {
                        presentRequestErrorAlert(R.string.alert_post_review_error_title, { retry ->
                            if (retry) {
                                postReview()
                            } else {
                                view!!.findViewById<ConstraintLayout>(R.id.constraintLayoutLoading).visibility = View.GONE
                            }
                        })
                    } else {
                        // optInt gives 0 when the response has no review_id.
                        val reviewId = resultObject.optInt("review_id")
                        // With no parent fragment the id is not stored, but the image upload still
                        // goes ahead.
                        parentFragment?.getViewModel(ViewModel::class.java)?.reviewId?.value = reviewId
                        uploadImage(reviewId)
                    }
                }
            })
        }
    }

    /**
     * With no images it reports success and leaves. Otherwise it resolves each URI to a local file
     * and uploads it under a key. It calls postImage once the count of finished, failed or missing
     * files reaches the bar's max.
     */
    fun uploadImage(reviewId: Int) {
        if (images.isEmpty()) {
            Toast.makeText(context, R.string.review_success, Toast.LENGTH_SHORT).show()
            activity?.onBackPressed()
        } else {
            view!!.findViewById<ProgressBar>(R.id.progressBar).progress = 0
            view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false

            // The client is built per call with the application context, so it does not hold this
            // fragment.
            val transferUtility = TransferUtility.builder()
                    .context(context?.applicationContext)
                    .defaultBucket("taiwannotes")
                    .s3Client(AmazonS3Client(CognitoCachingCredentialsProvider(context?.applicationContext, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1), Region.getRegion(Regions.AP_NORTHEAST_1)))
                    .build()

            // Pairs of S3 object key and local file, one for each image that getFileFromUri could
            // resolve.
            val requests = arrayListOf<Pair<String, File?>>()

            val keyFormat = when (sender) {
                R.id.mainHotelFragment -> Constant.FORMAT_UPLOAD_HOTEL_PATH
                R.id.mainFoodFragment -> Constant.FORMAT_UPLOAD_RESTAURANT_PATH
                R.id.mainAttractionFragment -> Constant.FORMAT_UPLOAD_SPOT_PATH
                else -> null
            }

            val context = context

            if (keyFormat != null && context != null) {
                val userId = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constant.Preference.USER_ID, -1)
                val facebookId = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null)
                // The key format receives user id, place id, the time to the second, Facebook id
                // and the image index. The index keeps keys distinct when several images share the
                // same second.
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

                for (i in images.indices) {
                    // A URI that does not resolve to a file is dropped here and never appears in
                    // the results.
                    context.contentResolver.getFileFromUri(context, images[i])?.let {
                        requests.add(Pair(String.format(keyFormat, userId, arguments?.getInt(Intent.EXTRA_UID, -1), dateFormat.format(Date()), facebookId, i), it))
                    }
                }
            }

            if (requests.isNotEmpty()) {
                // The bar counts finished files. For example, with 3 requests the third callback
                // makes progress 3, which is at least max 3, so postImage runs instead of the bar
                // being advanced.
                view!!.findViewById<ProgressBar>(R.id.progressBar).max = requests.size

                // TransferUtility callbacks receive only the transfer id, so this maps each id
                // back to its key for the result list.
                val uploads = arrayListOf<Pair<String?, Int>>()
                val results = arrayListOf<Pair<String, Boolean>>()

                for (request in requests) {
                    if (request.second?.exists() == true) {
                        val observer = transferUtility.upload(request.first, request.second)
                        uploads.add(Pair(observer.key, observer.id))
                        observer.setTransferListener(object : TransferListener {
                            override fun onStateChanged(id: Int, state: TransferState?) {
                                // After the screen is left its view is gone, and the upload is dropped.
                                view ?: return
                                when (state) {
                                    TransferState.COMPLETED -> {
                                        // Only COMPLETED produces a result; in-progress, paused
                                        // and other states are ignored.
                                        uploads.find { it.second == id }?.first?.let {
                                            results.add(Pair(it, state == TransferState.COMPLETED))
                                        }
                                        val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress.plus(1)
                                        if (progress >= view!!.findViewById<ProgressBar>(R.id.progressBar).max) {
                                            postImage(reviewId, results)
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(progress, true)
                                            } else {
                                                view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                                            }
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }

                            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                            }

                            // A failed transfer is recorded as false under its key and counted
                            // like a finished one.
                            override fun onError(id: Int, ex: Exception?) {
                                view ?: return
                                uploads.find { it.second == id }?.first?.let {
                                    results.add(Pair(it, false))
                                }
                                val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress.plus(1)
                                if (progress >= requests.size) {
                                    postImage(reviewId, results)
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(progress, true)
                                    } else {
                                        view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                                    }
                                }
                            }
                        })
                    } else {
                        // A file that no longer exists is recorded as a failure right away, during
                        // the loop itself.
                        results.add(Pair(request.first, false))
                        val progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress.plus(1)
                        if (progress >= view!!.findViewById<ProgressBar>(R.id.progressBar).max) {
                            postImage(reviewId, results)
                        } else {
                            // A missing file counts like a finished upload; the next one goes on.
                            view!!.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                        }
                    }
                }
            } else {
                // No image resolved to a file: all of them count as failed uploads.
                postImage(reviewId, images.map { Pair(it.toString(), false) })
            }
        }
    }

    /**
     * Posts the URL of every successful upload against the review. If none succeeded, it shows the
     * message formatted with 0 and the total, then leaves. Otherwise it leaves after the last
     * response arrives, whatever the outcome of each call.
     */
    private fun postImage(reviewId: Int, results: List<Pair<String, Boolean>>) {
        val completed = results.filter { it.second }

        if (completed.isEmpty()) {
            Toast.makeText(context, getString(R.string.format_review_upload, 0, results.size), Toast.LENGTH_SHORT).show()
            activity?.onBackPressed()
        } else {
            // Same sender-to-path choice as postReview, but for the photo endpoints.
            val httpBuilder = when (sender) {
                R.id.mainHotelFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_HOTEL_PHOTO, Constant.Service.VERSION_2).toString())?.newBuilder()
                R.id.mainFoodFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_RES_PHOTO, Constant.Service.VERSION_2).toString())?.newBuilder()
                R.id.mainAttractionFragment -> HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_POST_SPOT_PHOTO, Constant.Service.VERSION_2).toString())?.newBuilder()
                else -> null
            }

            if (httpBuilder != null) {
                val facebookId = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null)
                view!!.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true

                // Shared by all callbacks; each response adds one. For example, with 2 completed
                // uploads the second response shows the message formatted with 2 and with the
                // number of failures, then leaves.
                var receivedResponse = 0
                // Each key is turned into its public object URL in the bucket, and one POST is
                // sent per URL.
                for (next in completed.mapTo(arrayListOf()) { "https://s3-ap-northeast-1.amazonaws.com/taiwannotes/${it.first}" }) {
                    val request = Request.Builder()
                    // Start from the base URL so that parameters of previous requests are not carried over.
                    val builder = httpBuilder.build().newBuilder()

                    val queryName = when (sender) {
                        R.id.mainHotelFragment -> "hotel_id"
                        R.id.mainFoodFragment -> "restaurant_id"
                        R.id.mainAttractionFragment -> "spot_id"
                        else -> null
                    }

                    if (queryName != null) {
                        builder.addQueryParameter(queryName, arguments?.getInt(Intent.EXTRA_UID, -1).toString())
                    }

                    builder.addQueryParameter("fb_id", facebookId)
                    builder.addQueryParameter("review_id", reviewId.toString())
                    builder.addQueryParameter("pic_url", next)

                    request.post(FormBody.Builder().build())
                    request.url(builder.build())

                    okHttpClient.newCall(request.build()).enqueue(object : OkHttpCallback() {
                        override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                            ++receivedResponse
                            if (receivedResponse >= completed.size) {
                                Toast.makeText(context, getString(R.string.format_review_upload, completed.size, results.size - completed.size), Toast.LENGTH_SHORT).show()
                                activity?.onBackPressed()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Without read permission it records the request and asks; onRequestPermissionsResult clicks
     * this button again after a grant. With the permission it opens a multi-select picker for
     * local images, and nothing happens if no app can handle the intent.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.buttonAttachPhoto -> {
                context?.let { context ->
                    when {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> {
                            this.permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), Constant.RequestCode.PERMISSION)
                        }
                        else -> {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

                            if (intent.resolveActivity(context.packageManager) != null) {
                                startActivityForResult(intent, Constant.RequestCode.IMAGE)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one cell per entry in `images` and reads that list on every call, so counts stay in
     * step with the fragment's notify calls.
     */
    private inner class ReviewAdapter : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

        /**
         * Also acts as the Glide listener for its own image, hiding the cell's spinner when
         * loading ends. Returning false lets Glide go on to set the drawable or the error state.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), RequestListener<Drawable> {

            val imageView: ImageView = itemView.findViewById(R.id.imageView)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.INVISIBLE
                return false
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.cell_review_fragment, group, false))
        }

        override fun getItemCount(): Int {
            return images.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Loads the URI at this position through the shared builder, with this holder as the
            // listener for its spinner.
            requestBuilder.load(images[position]).listener(holder).into(holder.imageView)
        }
    }
}
