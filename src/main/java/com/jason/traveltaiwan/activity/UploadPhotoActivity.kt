/*
 * Lets a logged-in user pick one or more images, preview them in a swipeable pager, upload each
 * one to S3 and then register every uploaded URL with the backend before the screen closes.
 * Control runs from onClick (storage permission, then the system image chooser) to
 * onActivityResult, which fills images and refreshes the pager. The toolbar's upload item starts
 * uploadPhoto, whose transfer listeners count finished uploads on progressBar and pass the
 * collected results to postPhoto once every file is accounted for. The sender extra decides both
 * the S3 key template and the backend endpoint, so the two must stay in step. Request codes are 0
 * for the permission request, 1 for the chooser and 3 for login.
 */
package com.jason.traveltaiwan.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getFileFromUri
import com.jason.traveltaiwan.utility.presentPermissionAlert

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_upload_photo.*

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own listener for pager page changes and for the attach button, so both callbacks
 * below share the activity's state.
 */
class UploadPhotoActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Kind-of-place id sent by DetailFragment, or -1 when the extra is absent. It must equal
     * mainAttractionFragment, mainFoodFragment or mainHotelFragment for any upload or post to happen.
     */
    private var sender: Int = 0
    /**
     * Chosen image URIs in selection order. The pager adapter reads this list directly, so any
     * change must be followed by notifyDataSetChanged.
     */
    private var images: MutableList<Uri> = mutableListOf()
    /**
     * A single client for the whole activity, so onStop can cancel every call that postPhoto
     * enqueued through one dispatcher.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Built once in onCreate and reused by the pager adapter for every page, so all previews share
     * the same cross-fade.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    /**
     * Permissions from the latest request. They are kept across recreation through the saved
     * state, so onRequestPermissionsResult can match the answer against what was asked.
     */
    private var permissions: Array<String>? = null
    /**
     * Set just before the login screen is launched, so onEnterAnimationComplete starts it at most
     * once for this instance.
     */
    private var relaunch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_photo)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        if (savedInstanceState != null) {
            // Restores the array written in onSaveInstanceState under the same key. Without it, a
            // permission result delivered after recreation would fail the size check and fall
            // through to the default handler.
            permissions = savedInstanceState.getStringArray("com.jason.traveltaiwan.PERMISSIONS")
        }
        // Read sender from Intent.
        sender = intent.getIntExtra("com.jason.traveltaiwan.SENDER", -1)
        // Define Glide request builder.
        requestBuilder = Glide.with(this)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
        // Setup view and its listener.
        buttonAttachPhoto.setOnClickListener(this)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.addOnPageChangeListener(this)
        // The adapter reads images live, so the pager starts with zero pages and grows when
        // chooser results arrive.
        viewPager.adapter = UploadPhotoPagerAdapter()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Launch login only once when the user has not logged in.
        if (!relaunch) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Only the presence of user_id is tested here; its value is read later, in
            // uploadPhoto.
            if (!sharedPreferences.contains(Constant.Preference.USER_ID)) {
                relaunch = true
                val intent = Intent(this, LoginActivity::class.java)
                // The outcome of the login screen comes back under request code 3 in
                // onActivityResult.
                startActivityForResult(intent, Constant.RequestCode.PROFILE)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save requested permissions.
        outState.putStringArray("com.jason.traveltaiwan.PERMISSIONS", permissions)
        // The key must match the one read back in onCreate.
        super.onSaveInstanceState(outState)
    }

    /**
     * Stopping the screen cancels every enqueued call to the backend, including calls still
     * waiting for a response.
     */
    override fun onStop() {
        // Cancel all tasks requested to OkHttpClient.
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Result of the image chooser.
            Constant.RequestCode.IMAGE -> {
                // A cancelled chooser leaves images, the pager and the label untouched.
                if (resultCode == Activity.RESULT_OK) {
                    // Parse images from a chooser for ACTION_GET_CONTENT.
                    // A single selected image.
                    data?.data?.takeIf { data.clipData == null }?.let {
                        // The chooser returns a single pick in data and several picks in clipData;
                        // many also put a single pick in both, so data is read only without a clip.
                        images.add(it)
                    }
                    // Multiple selected images.
                    data?.clipData?.also {
                        (0 until it.itemCount).forEach { i ->
                            images.add(it.getItemAt(i).uri)
                        }
                    }
                    // Update ViewPager and the label when the result is OK.
                    findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
                    // The label restarts at page 1 of the new total; for example, picking three
                    // images shows 1 of 3.
                    findViewById<TextView>(R.id.textView).text =
                            getString(R.string.format_upload_photo_label, 1, images.size)
                    // Hiding the attach button ends selection, so no further images can be added
                    // from this screen.
                    findViewById<Button>(R.id.buttonAttachPhoto).visibility = View.GONE
                }
            }
            // Result of the login page.
            Constant.RequestCode.PROFILE -> {
                if (resultCode != Activity.RESULT_OK) {
                    // Any non-OK login result, including backing out of login, closes this screen
                    // without uploading.
                    onBackPressed()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Request code 0 is only issued by the attach button in onClick.
            Constant.RequestCode.PERMISSION -> {
                // Present a permission alert if any permission is denied, otherwise retry attaching photos.
                if (this.permissions?.size == permissions.size && this.permissions?.size == grantResults.size) {
                    // Counts the positions where the returned permission equals the requested one
                    // at the same index and was granted. For example, asking only for storage read
                    // access and getting it granted yields 1.
                    val allowed = this.permissions?.let {
                        var count = 0
                        (it.indices).forEach {
                            if (this.permissions?.get(it) == permissions[it] && grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                                count += 1
                            }
                        }
                        count
                    }
                    // When everything is granted, clicking the button again re-enters onClick,
                    // which now passes the permission check and opens the chooser.
                    if (allowed == permissions.size) {
                        findViewById<Button>(R.id.buttonAttachPhoto)?.performClick()
                    } else {
                        presentPermissionAlert(R.string.alert_permission_photo)
                    }
                    // Returning here skips the default handler once the result has matched the
                    // stored request.
                    return
                }
            }
        }
        // Reached for any other request code, or when the returned arrays differ in size from the
        // stored request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_activity_upload_photo, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Manually trigger onBackPressed() when Up button on toolbar is clicked.
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_upload_photo -> {
                // uploadPhoto makes the loading overlay visible, so this guard stops a second tap
                // from starting a duplicate upload.
                if (constraintLayoutLoading.visibility == View.GONE) {
                    uploadPhoto()
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * position is zero-based, so selecting index 2 of 5 images shows 3 of 5.
     */
    override fun onPageSelected(position: Int) {
        // Update textView that shows the page number and total photo number.
        findViewById<TextView>(R.id.textView).text =
                getString(R.string.format_upload_photo_label, position + 1, images.size)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.buttonAttachPhoto -> {
                // Without storage read access, the app asks for it first. The chooser opens only
                // after onRequestPermissionsResult clicks this button again.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    // The array stored in permissions is what the result handler compares the
                    // answer against.
                    ActivityCompat.requestPermissions(this, permissions!!, Constant.RequestCode.PERMISSION)
                } else {
                    // ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets the picker return several
                    // images in clipData, and EXTRA_LOCAL_ONLY asks only for items already on the
                    // device.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    // Nothing happens when no installed app can handle the intent.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(intent, Constant.RequestCode.IMAGE)
                    }
                }
            }
        }
    }

    /**
     * Builds an S3 key for each chosen image, starts the uploads with TransferUtility and counts
     * each finished transfer on progressBar. When the count reaches the number of files, the
     * collected key and success pairs are passed to postPhoto.
     */
    private fun uploadPhoto() {
        if (images.isEmpty()) {
            // Show Toast and return if no photo is selected.
            Toast.makeText(this, R.string.upload_photo_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Show loading page.
        constraintLayoutLoading.visibility = View.VISIBLE
        // Read user_id and facebook_id from PreferenceManager.
        val userId = PreferenceManager.getDefaultSharedPreferences(this).getInt(Constant.Preference.USER_ID, -1)
        // When facebook_id is not stored, this is null, and String.format writes the text null
        // into the key.
        val facebookId = PreferenceManager.getDefaultSharedPreferences(this).getString(Constant.Preference.FACEBOOK_ID, null)
        // Setup date formatter.
        val dateFormatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        // Setup transferUtility of AWS Mobile SDK.
        val transferUtility = TransferUtility.builder()
                .context(applicationContext)
                .defaultBucket(Constant.S3_BUCKET)
                .s3Client(AmazonS3Client(CognitoCachingCredentialsProvider(applicationContext, "YOUR_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1), Region.getRegion(Regions.AP_NORTHEAST_1)))
                .build()
        // Create a list of Pair in which first is S3 key and second is File to be uploaded.
        val files = mutableListOf<Pair<String, File>>()
        // Each template takes the user id, the place id from EXTRA_UID, a 14-digit time from
        // dateFormatter, the facebook id and the image index. For example, user 7, spot 42 and the
        // third image give uploads/user_spot_photo/7/42_facility_photo_<time>_<facebook id>_2.
        val keyFormat = when (sender) {
            R.id.mainAttractionFragment -> {
                Constant.FORMAT_UPLOAD_FACILITY_PATH
            }
            R.id.mainFoodFragment -> {
                Constant.FORMAT_UPLOAD_DISH_PATH
            }
            R.id.mainHotelFragment -> {
                Constant.FORMAT_UPLOAD_ROOM_PATH
            }
            else -> {
                // For an unknown sender, files stays empty and no upload is started.
                null
            }
        }
        if (keyFormat != null) {
            // Key Format: ${user's ID}/${poi's ID}_..._${date}_${facebook's ID}_${image index}
            (images.indices).forEach {
                // Images whose file cannot be resolved are skipped. The index stays the position
                // in images, so a skipped image leaves a gap in the suffixes. Date() is read for
                // each image, so keys in one batch can carry different times.
                contentResolver.getFileFromUri(this, images[it])?.let { file ->
                    val key = String.format(keyFormat,
                            userId, intent.getIntExtra(Intent.EXTRA_UID, -1), dateFormatter.format(Date()), facebookId, it)
                    files.add(Pair(key, file))
                }
            }
        }
        // progressBar.max equals the number of resolved files, and every path below moves a shared
        // count toward it.
        if (files.isNotEmpty()) {
            // Update progressBar's total number under the condition that files is not empty.
            progressBar.max = files.size
            // Put S3 keys and upload results into keyResults.
            val keyResults = mutableListOf<Pair<String, Boolean>>()
            // Put S3 keys and AWS's transfer IDs into keyIds.
            val keyIds = mutableListOf<Pair<String, Int>>()
            files.forEach { pair ->
                if (pair.second.exists()) {
                    // Upload the file when it exists.
                    val observer = transferUtility.upload(pair.first, pair.second)
                    // Transfer ids are mapped back to S3 keys here because the listener callbacks
                    // receive only the id.
                    keyIds.add(Pair(observer.key, observer.id))
                    // Set a TransferListener to get noticed when uploading is done.
                    observer.setTransferListener(object : TransferListener {
                        override fun onStateChanged(id: Int, state: TransferState?) {
                            // Add key and result into keyResults when uploading is completed then
                            // post the results once the progress reaches its max.
                            when (state) {
                                // Only COMPLETED is handled; other states, such as in progress,
                                // pass without effect.
                                TransferState.COMPLETED -> {
                                    keyIds.find {
                                        it.second == id
                                    }?.first?.also {
                                        keyResults.add(Pair(it, (state == TransferState.COMPLETED)))
                                    }
                                    // Update progressBar and judge if the progress is completed.
                                    val progress = progressBar.progress + 1
                                    // progressBar.progress holds the number of transfers finished
                                    // so far. With max 3, the third completion computes 3 >= 3 and
                                    // calls postPhoto instead of moving the bar.
                                    if (progress >= progressBar.max) {
                                        postPhoto(keyResults)
                                    } else {
                                        // setProgress with the animate flag exists only from API
                                        // level N.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            progressBar.setProgress(progress, true)
                                        } else {
                                            progressBar.progress = progress
                                        }
                                    }
                                }
                                else -> {}
                            }
                        }

                        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

                        // A failed transfer records false for its key and counts toward the same
                        // total as a success.
                        override fun onError(id: Int, ex: java.lang.Exception?) {
                            // Add failed result into keyResults when uploading error is caught then update progressBar.
                            keyIds.find {
                                it.second == id
                            }?.first?.also {
                                keyResults.add(Pair(it, false))
                            }
                            val progress = progressBar.progress + 1
                            // files.size equals progressBar.max, so this is the same threshold as
                            // on the success path.
                            if (progress >= files.size) {
                                postPhoto(keyResults)
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    progressBar.setProgress(progress, true)
                                } else {
                                    progressBar.progress = progress
                                }
                            }
                        }
                    })
                } else {
                    // Add failed result into keyResults, post the results if this is the last one,
                    // then go on with the next file.
                    keyResults.add(Pair(pair.first, false))
                    // A file that no longer exists is recorded as a failure right away, without
                    // starting a transfer, and counts on progressBar like a finished one.
                    val progress = progressBar.progress + 1
                    if (progress >= progressBar.max) {
                        postPhoto(keyResults)
                    } else {
                        progressBar.progress = progress
                    }
                    return@forEach
                }
            }
        } else {
            // No image resolved to a file: all of them count as failed uploads.
            postPhoto(images.map { Pair(it.toString(), false) })
        }
    }

    /**
     * Registers each successfully uploaded object with the backend endpoint chosen by sender, then
     * returns RESULT_OK once every request has answered. When nothing succeeded, it reports 0 of
     * the total and closes without setting a result.
     */
    private fun postPhoto(results: List<Pair<String, Boolean>>) {
        val successResults = results.filter {
            // Choose the result if its second is true.
            it.second
        }
        if (successResults.isEmpty()) {
            // All uploads failed: show a Toast and leave.
            Toast.makeText(this, getString(R.string.format_review_upload, 0, results.size), Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }
        val facebookId = PreferenceManager.getDefaultSharedPreferences(this).getString(Constant.Preference.FACEBOOK_ID, null)
        // Setup request param based on the value of sender.
        val httpBuilder = when (sender) {
            // HttpUrl.parse returns null for a URL it cannot parse, which leaves httpBuilder null
            // and skips all posts.
            R.id.mainAttractionFragment -> {
                val api = Constant.Service.standard(Constant.Service.PATH_POST_FACILITY_PHOTO, Constant.Service.VERSION_2)
                HttpUrl.parse(api.toString())?.newBuilder()
            }
            R.id.mainFoodFragment -> {
                val api = Constant.Service.standard(Constant.Service.PATH_POST_DISH_PHOTO, Constant.Service.VERSION_2)
                HttpUrl.parse(api.toString())?.newBuilder()
            }
            R.id.mainHotelFragment -> {
                val api = Constant.Service.standard(Constant.Service.PATH_POST_ROOM_PHOTO, Constant.Service.VERSION_2)
                HttpUrl.parse(api.toString())?.newBuilder()
            }
            else -> {
                null
            }
        }
        if (httpBuilder != null) {
            // Display indeterminate progress.
            progressBar.isIndeterminate = true
            // Initialize a list of photo URL.
            val urls = successResults.map {
                "${Constant.S3_BUCKET_URL}${it.first}"
            }
            // Track total count of response.
            var count = 0
            // One POST is sent per successful upload. Each url points to the object under the key
            // built in uploadPhoto, in the same bucket and region that TransferUtility wrote to.
            urls.forEach { url ->
                val builder = Request.Builder()
                // Start from the base URL so that parameters of previous requests are not carried over.
                val urlBuilder = httpBuilder.build().newBuilder()
                // Add parameters to request by sender.
                when (sender) {
                    R.id.mainAttractionFragment -> {
                        // The id comes from EXTRA_UID, the same id placed in the S3 key, and is -1
                        // when the extra is absent.
                        urlBuilder.addQueryParameter("spot_id", intent.getIntExtra(Intent.EXTRA_UID, -1).toString())
                    }
                    R.id.mainFoodFragment -> {
                        urlBuilder.addQueryParameter("restaurant_id", intent.getIntExtra(Intent.EXTRA_UID, -1).toString())
                    }
                    R.id.mainHotelFragment -> {
                        urlBuilder.addQueryParameter("hotel_id", intent.getIntExtra(Intent.EXTRA_UID, -1).toString())
                    }
                }
                // Both values travel as query parameters; the form body below is empty.
                urlBuilder.addQueryParameter("fb_id", facebookId)
                urlBuilder.addQueryParameter("pic_url", url)
                // Build and enqueue this request.
                builder.post(FormBody.Builder().build())
                        .url(urlBuilder.build())
                okHttpClient.newCall(builder.build())
                        .enqueue(object : OkHttpCallback() {
                            // count rises on every response regardless of the success flag, so
                            // with two URLs the second response closes the screen whatever its
                            // outcome.
                            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                                // Track total count of response.
                                ++count
                                if (count >= urls.size) {
                                    // This is the only place a result is set.
                                    setResult(Activity.RESULT_OK)
                                    onBackPressed()
                                }
                            }
                        })
            }
        }
    }

    /**
     * Shows one ImageButton page for each entry in images, loaded through the shared Glide request
     * builder.
     */
    private inner class UploadPhotoPagerAdapter : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            // The object passed in is the page view itself, as returned by instantiateItem.
            container.removeView(any as View)
        }

        /**
         * The root of cell_image_pager must be an ImageButton for the cast below to succeed.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Request the photo by uri and present it using ImageButton.
            val view = LayoutInflater.from(this@UploadPhotoActivity).inflate(R.layout.cell_image_pager, container, false)
            requestBuilder
                    .load(images[position])
                    .into(view as ImageButton)
            container.addView(view)
            // Return page view.
            return view
        }

        /**
         * Reads the list live, so notifyDataSetChanged after adding URIs creates the new pages.
         */
        override fun getCount(): Int = images.size

        /**
         * An identity check works because instantiateItem returns the page view as its key.
         */
        override fun isViewFromObject(view: View, any: Any): Boolean = view == any
    }
}
