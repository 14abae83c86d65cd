/*
 * Lets a signed-in user edit their profile photo and display name, then saves the changes to the
 * app's web service. A photo picked through the system picker is first uploaded to S3, and the
 * resulting object URL is posted together with any new name. A successful save returns the updated
 * Profile to the parent fragment's ViewModel and navigates back. The name is edited on a separate
 * screen and comes back through a shared NameFragment.ViewModel. If no user id is stored when the
 * enter animation ends, the login activity opens, and cancelling it leaves this screen.
 */
package com.jason.traveltaiwan.fragment

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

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
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.LoginActivity
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.Profile
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getFileFromUri
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentPermissionAlert
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView
import com.jason.traveltaiwan.view.FacebookLoginButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ProfileEditFragment : Fragment(), View.OnClickListener, RequestListener<Drawable> {
    /**
     * Implemented by the host activity; onAttach stores it, and it is null when the activity does
     * not implement it, so tapping the name button then does nothing.
     */
    interface ProfileEditFragmentDelegate {

        fun profileEditDidTapName()
    }

    /**
     * Held by the parent fragment; both onActivityResult and postData publish the latest Profile
     * here for the parent to read.
     */
    class ViewModel(var profile: MutableLiveData<Profile> = MutableLiveData()) : android.arch.lifecycle.ViewModel()

    /**
     * Shared Glide pipeline built in onCreate that center-crops and rounds every profile image, so
     * it must exist before setViewData or onActivityResult use it.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()
    /**
     * The permissions last requested, kept so onRequestPermissionsResult can check the answer
     * against them; saved across recreation in onSaveInstanceState.
     */
    private var permissions: Array<String>? = null
    /**
     * The picked image; when non-null, the save menu uploads it before posting.
     */
    private var image: Uri? = null
    /**
     * The name chosen on the name screen; when non-null, it overrides the profile's own name and
     * is sent as the "name" parameter.
     */
    private var name: String? = null
    private var profile: Profile? = null
    private var delegate: ProfileEditFragmentDelegate? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        delegate = context as? ProfileEditFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        savedInstanceState?.let {
            permissions = it.getStringArray("com.jason.traveltaiwan.PERMISSIONS")
        }

        // The name ViewModel comes from the parent fragment, with this class's name passed as the
        // key. Its value is cleared before observing, so an earlier value is not applied to this
        // screen. Only non-null names update the field and the label.
        parentFragment?.getViewModel(NameFragment.ViewModel::class.java, javaClass.name)?.let {
            it.name.value = null
            it.name.observe(this, object : Observer<String> {
                override fun onChanged(name: String?) {
                    name?.let {
                        this@ProfileEditFragment.name = it
                        requireView().findViewById<TextView>(R.id.textViewName).text = it
                    }
                }
            })
        }

        // May be null when no profile was passed in; setViewData then shows the not-logged-in
        // placeholders.
        profile = arguments?.getParcelable("com.jason.traveltaiwan.PROFILE")

        // Converts 33dp to pixels for the current display; at a density of 3.0 this gives 99 px,
        // truncated to Int.
        val imageRoundRadius: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.0f, resources.displayMetrics).toInt()

        requestBuilder = Glide.with(this)
                .asDrawable()
                .transform(MultiTransformation<Bitmap>(CenterCrop(), RoundedCornersTransformation(imageRoundRadius, 0)))
                .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clearing the activity's title value leaves the toolbar title empty while this screen is
        // shown.
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null

        requireView().apply {
            findViewById<Button>(R.id.buttonEditProfile).setOnClickListener(this@ProfileEditFragment)
            findViewById<Button>(R.id.buttonEditName).setOnClickListener(this@ProfileEditFragment)
            findViewById<FacebookLoginButton>(R.id.buttonLogin).setOnClickListener(this@ProfileEditFragment)
        }

        setViewData()
    }

    /**
     * Guards onAnimationEnd so the login activity is launched at most once for this fragment
     * instance.
     */
    private var relaunch: Boolean = false
    /**
     * Uses the default animation when there is one, otherwise loads nextAnim itself. If loading
     * fails, null is returned and no login launch is attached. On entering without a stored user
     * id, login opens only after the animation ends.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): android.view.animation.Animation? {
        var animation: android.view.animation.Animation? = super.onCreateAnimation(transit, enter, nextAnim)

        if (animation == null) {
            try {
                animation = AnimationUtils.loadAnimation(context, nextAnim)
            } catch (e: Exception) {

            }
        }

        if (animation != null && enter && !PreferenceManager.getDefaultSharedPreferences(context).contains(Constant.Preference.USER_ID)) {
            animation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
                override fun onAnimationRepeat(animation: android.view.animation.Animation?) {

                }

                override fun onAnimationStart(animation: android.view.animation.Animation?) {

                }

                override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                    if (!relaunch) {
                        relaunch = true
                        startActivityForResult(Intent(context, LoginActivity::class.java), Constant.RequestCode.PROFILE)
                    }
                }
            })
        }

        return animation
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the array is stored with the rest of the fragment state;
        // onCreate reads it back under the same key.
        outState.putStringArray("com.jason.traveltaiwan.PERMISSIONS", permissions)

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Cancels every queued or running postData call on this client when the fragment stops.
        okHttpClient.dispatcher().cancelAll()

        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A picked image is shown at once through the rounded pipeline but not uploaded until
            // the save menu item is used.
            Constant.RequestCode.IMAGE -> if (resultCode == Activity.RESULT_OK) {
                image = data?.data
                requestBuilder.load(image).into(requireView().findViewById<ImageView>(R.id.imageViewProfile))
            }
            // Login result: on success the returned profile is stored, shared with the parent and
            // shown. Any other result pops this screen, so it is never left open without a login.
            Constant.RequestCode.PROFILE -> if (resultCode == Activity.RESULT_OK) {
                profile = data?.getParcelableExtra("com.jason.traveltaiwan.PROFILE")
                parentFragment?.getViewModel(ProfileEditFragment.ViewModel::class.java)?.profile?.value = profile
                setViewData()
            } else {
                activity?.onBackPressed()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // The answer counts only when the stored request, the returned names and the results
            // all have the same length. An answer that does not match the stored request goes to
            // super.
            Constant.RequestCode.PERMISSION -> if (this.permissions?.size == permissions.size && this.permissions?.size == grantResults.size) {
                var granted: Int = 0
                for (i in permissions.indices) {
                    // Names must match position by position; for one requested permission, granted
                    // must reach 1.
                    if (this.permissions?.get(i) == permissions[i] && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted += 1
                    }
                }

                if (granted == permissions.size) {
                    // Replaying the click re-runs onClick, which now finds the permission granted
                    // and opens the image picker.
                    requireView().findViewById<Button>(R.id.buttonEditProfile).performClick()
                } else {
                    presentPermissionAlert(R.string.alert_permission_photo)
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.let {
            it.inflate(R.menu.menu_fragment_profile_edit, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val progressLayout: FrameLayout = requireView().findViewById(R.id.frameLayoutLoading)

        // While the loading overlay is visible, menu taps are ignored and fall through to super,
        // which stops a second save from starting.
        if (progressLayout.visibility != View.GONE) {

        } else {
            item?.let {
                when (it.itemId) {
                    R.id.menu_edit_user -> {
                        // An image takes priority: uploadImage posts the name as well once the
                        // upload settles. With only a name, postData runs directly. With no
                        // changes, the screen just closes.
                        if (image != null) {
                            requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                            uploadImage()
                        } else if (name != null) {
                            requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                            postData()
                        } else {
                            activity?.onBackPressed()
                        }

                        return true
                    }
                    else -> {}
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        // Every button is ignored while a save is in progress.
        if (requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility == View.VISIBLE) {
            return
        }

        when (v?.id) {
            R.id.buttonEditName -> {
                delegate?.profileEditDidTapName()
            }
            R.id.buttonEditProfile -> {
                // Without storage read permission, the permission is requested first and
                // remembered in the permissions field. Otherwise a local-only image picker opens,
                // provided some activity can handle the intent.
                context?.let {
                    if (ContextCompat.checkSelfPermission(it, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        requestPermissions(permissions!!, Constant.RequestCode.PERMISSION)
                    } else {
                        val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.type = "image/*"
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                        intent.resolveActivity(it.packageManager)?.let {
                            startActivityForResult(intent, Constant.RequestCode.IMAGE)
                        }
                    }
                }
            }
            R.id.buttonLogin -> {
                // Signing out logs out of Facebook and removes the three stored identity keys.
                // Then the screen is popped, and the next visit with no user id opens login again.
                LoginManager.getInstance().logOut()

                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

                editor.remove(Constant.Preference.USER_ID)
                editor.remove(Constant.Preference.EMAIL)
                editor.remove(Constant.Preference.FACEBOOK_ID)
                editor.apply()

                activity?.onBackPressed()
            }
        }
    }

    /**
     * Both callbacks only hide the spinner; returning false lets Glide still deliver the result or
     * error to the ImageView as usual.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        return false
    }

    /**
     * Fills the header from profile. When no image has been picked, the profile's photoUrl is
     * loaded. Otherwise the picked image is loaded with this fragment as listener, and the
     * photoUrl load runs only if that call yields null. The locally edited name wins over the
     * profile's name.
     */
    private fun setViewData() {
        profile?.let {
            if (image == null || requestBuilder.load(image).listener(this).into(requireView().findViewById<ImageView>(R.id.imageViewProfile)) == null) {
                requestBuilder.load(it.photoUrl).listener(this).into(requireView().findViewById<ImageView>(R.id.imageViewProfile))
            }

            requireView().findViewById<TextView>(R.id.textViewName).text = name ?: it.name

            // Level comes from reviewNum thresholds checked from the top down: 1000+ gives level
            // 6, 100–999 level 5, 50–99 level 4, 10–49 level 3, 1–9 level 2, and 0 or less level
            // 1. For example, 75 reviews gives level 4.
            if (it.reviewNum >= 1000) {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_6)
            } else if (it.reviewNum >= 100) {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_5)
            } else if (it.reviewNum >= 50) {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_4)
            } else if (it.reviewNum >= 10) {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_3)
            } else if (it.reviewNum >= 1) {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_2)
            } else {
                requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_1)
            }

            requireView().findViewById<TextView>(R.id.textViewDescription).text = getString(R.string.format_profile_description, it.reviewNum.toString(), it.photoNum.toString())
        } ?: run {
            requireView().findViewById<TextView>(R.id.textViewName).setText(R.string.profile_edit_not_login)
            requireView().findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_edit_level_placeholder)
            requireView().findViewById<TextView>(R.id.textViewDescription).text = getString(R.string.format_profile_description, "?", "?")
        }
    }

    private fun uploadImage() {
        // Built on every call, with Cognito-cached credentials and an S3 client in the same
        // AP_NORTHEAST_1 region as the bucket.
        val transferUtility: TransferUtility = TransferUtility.builder()
                .context(context?.applicationContext)
                .defaultBucket("taiwannotes")
                .s3Client(AmazonS3Client(
                        CognitoCachingCredentialsProvider(
                                context?.applicationContext,
                                "COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                                Regions.AP_NORTHEAST_1), // Region
                        Region.getRegion(Regions.AP_NORTHEAST_1)
                ))
                .build()

        context?.let {
            it.contentResolver.getFileFromUri(it, image)?.let {
                // When the file is missing, the save still goes ahead without a photo URL, so a
                // name change is not lost.
                if (!it.exists()) {
                    postData()

                    return
                }

                // Defaults of -1 and null are passed into the key format as they are when no user
                // is stored.
                val userId: Int = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constant.Preference.USER_ID, -1)
                val facebookId: String? = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null)
                // The timestamp is local time down to the second, in a fixed-width 14-digit form,
                // so repeated uploads by the same user get different keys.
                val key: String = Constant.FORMAT_UPLOAD_USER_PHOTO.format(userId, SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date()), facebookId, 0)

                transferUtility.upload(key, it).setTransferListener(object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState?) {
                        // After the screen is left its view is gone, and the upload is dropped.
                        view ?: return
                        state?.let {
                            when (it) {
                                TransferState.COMPLETED -> {
                                    // The posted photo URL is built from the bucket's regional
                                    // endpoint and the same key, so it matches the uploaded object
                                    // only if both stay in step with the transfer setup above.
                                    postData("https://s3-ap-northeast-1.amazonaws.com/taiwannotes/$key")
                                }
                                else -> {

                                }
                            }
                        }
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                    }

                    // A failed upload still posts the other changes, without a photo URL.
                    override fun onError(id: Int, ex: Exception?) {
                        view ?: return
                        postData()
                    }
                })
            } ?: postData() // A picked image that resolves to no file is left out, as a missing one is.
        }
    }

    /**
     * Sends name, photo_url (each only when non-null) and fb_id as query parameters on a POST with
     * an empty form body. If the service URL cannot be parsed, nothing is sent and the loading
     * overlay stays visible.
     */
    fun postData(photoUrl: String? = null) {
        val url: HttpUrl.Builder? = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_UPDATE_USER_DATA, Constant.Service.VERSION_2).toString())?.newBuilder()

        url?.let {
            val request: Request.Builder = Request.Builder()

            name?.let {
                url.addQueryParameter("name", it)
            }

            photoUrl?.let {
                url.addQueryParameter("photo_url", it)
            }

            url.addQueryParameter("fb_id", PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.Preference.FACEBOOK_ID, null))
            request.post(FormBody.Builder().build())
            request.url(url.build())

            okHttpClient.newCall(request.build()).enqueue(object : OkHttpCallback() {

                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    // Success needs both a success flag and a JSON object. That object is parsed
                    // into a Profile for the parent before this screen is popped.
                    if (success && resultObject != null) {
                        parentFragment?.getViewModel(ProfileEditFragment.ViewModel::class.java)?.profile?.value = Gson().fromJson(resultObject.toString(), Profile::class.java)

                        activity?.onBackPressed()
                    } else {
                        // The alert's callback receives whether to retry. A retry re-posts with
                        // the same photoUrl without re-uploading, while declining hides the
                        // overlay so the screen becomes usable again.
                        this@ProfileEditFragment.presentRequestErrorAlert(R.string.alert_post_review_error_title) {
                            if (it) {
                                postData(photoUrl)
                            } else {
                                requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
                            }
                        }
                    }
                }
            })
        }
    }
}
