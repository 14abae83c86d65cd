/*
 * Shows either the signed-in user's profile or a Facebook login prompt, plus counts of the
 * favourites stored in SharedPreferences. When the view is created, a stored USER_ID leads to
 * downloadData, which fetches the profile over OkHttp and passes it to setViewData; without one, a
 * login button and placeholder text are shown. A login tap calls LoginManager, and its result
 * returns through onActivityResult to callbackManager and then onSuccess. onSuccess runs a Graph
 * "me" request, then calls the user endpoint, saves USER_ID, EMAIL and FACEBOOK_ID, and renders.
 * The progress bar's visibility doubles as a busy flag that onClick checks; the login, error and
 * Glide photo callbacks hide it.
 */
package com.jason.traveltaiwan.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.activity.PhotoActivity
import com.jason.traveltaiwan.model.Collection
import com.jason.traveltaiwan.model.Profile
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentAlert
import com.jason.traveltaiwan.utility.presentUnreachableAlert
import com.jason.traveltaiwan.view.FacebookLoginButton

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment acts as the click listener for every tappable row, the Facebook login callback and
 * the Glide listener for the profile photo. That lets each of those flows clear the same progress
 * bar.
 */
class ProfileFragment : Fragment(), View.OnClickListener,
    FacebookCallback<LoginResult>, RequestListener<Drawable> {

    /**
     * Implemented by the host activity, which onAttach picks up; the fragment hands navigation to
     * it instead of starting screens itself.
     */
    interface ProfileFragmentDelegate {
        /**
         * sender is the id of the tapped view, or 0 when onClick receives a null view.
         */
        fun profileDidSelect(sender: Int)
        /**
         * profile is null until a download or login has produced one.
         */
        fun profileDidSelectEdit(profile: Profile?)
    }

    // Variables
    internal var profile: Profile? = null

    // Request builders
    private lateinit var requestBuilder: RequestBuilder<Drawable>

    // Clients
    private val callbackManager = CallbackManager.Factory.create()

    // Services
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .build()

    /**
     * Stays null when the host does not implement the interface, and then collection and edit taps
     * do nothing.
     */
    private var delegate: ProfileFragmentDelegate? = null

    /* Lifecycle */

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // as? yields null rather than throwing when the context is not a ProfileFragmentDelegate.
        delegate = context as? ProfileFragmentDelegate
    }

    // Called only once to create fragment
    // might not done drawing nor laying out views in this stage
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observe ViewModel which is shared with CreateFragment
        parentFragment?.getViewModel(CreateFragment.ViewModel::class.java)?.apply {
            // Clear ID
            this.id.value = null

            // Listen to changes
            this.id.observe(this@ProfileFragment, android.arch.lifecycle.Observer { id ->
                if (id != null) {
                    // Fetch data if exists
                    downloadData()
                }
            })
        }

        // Get LoginManager to register callback
        LoginManager.getInstance().registerCallback(callbackManager, this@ProfileFragment)

        // Create RequestBuilder with given transformation
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33f, resources.displayMetrics).toInt()
        // Built once here and reused by every setViewData call. applyDimension multiplies 33 dp by
        // the screen density, so a density of 3.0 gives a 99 px corner radius. CenterCrop runs
        // before the rounding, so the corners are cut on the already-cropped image.
        requestBuilder = Glide.with(this@ProfileFragment)
            .asDrawable()
            .transform(MultiTransformation(
                CenterCrop(), RoundedCornersTransformation(radius, 0)
            ))
            .transition(DrawableTransitionOptions.withCrossFade())

        // Observe ViewModel which is shared with ProfileEditFragment
        parentFragment?.getViewModel(ProfileEditFragment.ViewModel::class.java)?.apply {
            // Null emissions are ignored, so an edit that yields no profile keeps the one already
            // shown.
            this.profile?.observe(this@ProfileFragment, android.arch.lifecycle.Observer { profile ->
                if (profile != null) {
                    // Proceed data
                    this@ProfileFragment.profile = profile

                    // Render data
                    setViewData()
                }
            })
        }
    }

    // Called to have fragment instantiate its user interface view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    // Called immediately after onCreateView()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set title
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = getString(R.string.title_profile)

        // Handle listeners
        view.findViewById<FacebookLoginButton>(R.id.buttonLogin).setOnClickListener(this@ProfileFragment)
        // The review button and every row below that has no branch of its own in onClick go to
        // delegate.profileDidSelect with their view id.
        view.findViewById<Button>(R.id.buttonReview).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutReviewCount).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutPhotoCount).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutFoodCollection).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutAttractionCollection).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutHotelCollection).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutEditAbout).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutRestaurant).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutSpot).setOnClickListener(this@ProfileFragment)
        view.findViewById<LinearLayout>(R.id.linearLayoutHotel).setOnClickListener(this@ProfileFragment)

        // Get SharedPreferences instance
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Get collections from SharedPreferences
        val favoriteFoods = sharedPreferences?.getString(Constant.Preference.FAVORITE_FOOD, null)?.let { favoriteFoods ->
            Gson().fromJson<List<Collection>>(favoriteFoods, object : TypeToken<List<Collection>>() {}.type)
        } ?: emptyList<Collection>()
        // Each favourites key is parsed the same way; a missing key gives an empty list, so its
        // count shows 0.
        val favoriteAttractions = sharedPreferences?.getString(Constant.Preference.FAVORITE_ATTRACTION, null)?.let { favoriteAttractions ->
            Gson().fromJson<List<Collection>>(favoriteAttractions, object : TypeToken<List<Collection>>() {}.type)
        } ?: emptyList<Collection>()
        // A missing hotel key also falls back to an empty list.
        val favoriteHotels = sharedPreferences?.getString(Constant.Preference.FAVORITE_HOTEL, null)?.let { favoriteHotels ->
            Gson().fromJson<List<Collection>>(favoriteHotels, object : TypeToken<List<Collection>>() {}.type)
        } ?: emptyList<Collection>()

        // Show collections count
        view.findViewById<TextView>(R.id.textViewFoodCount).text = getString(
            R.string.format_profile_food_collection_count, favoriteFoods.size)
        // Sizes are passed as Int, unlike the review and photo counts, which are formatted from
        // strings.
        view.findViewById<TextView>(R.id.textViewAttractionCount).text = getString(
            R.string.format_profile_attraction_collection_count, favoriteAttractions.size)
        view.findViewById<TextView>(R.id.textViewHotelCount).text = getString(
            R.string.format_profile_hotel_collection_count, favoriteHotels.size)

        // Show profile or login button
        if (sharedPreferences.contains(Constant.Preference.USER_ID)) {
            // The profile field outlives the view. When the view is created again for the same
            // fragment instance, the stored profile is rendered without a new request.
            if (profile == null) {
                // Download data
                downloadData()
            }
            else {
                // Render data
                setViewData()
            }
        }
        else {
            // Show Facebook login button and hide profile
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
            // Logged-out state: the login button is visible and the name text is removed from the
            // layout.
            view.findViewById<FacebookLoginButton>(R.id.buttonLogin).visibility = FacebookLoginButton.VISIBLE
            // GONE rather than INVISIBLE, so the empty name takes no space.
            view.findViewById<TextView>(R.id.textViewProfile).visibility = TextView.GONE

            // Show blank information
            view.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_placeholder)
            // "?" stands in for both the review and photo numbers until a profile exists.
            view.findViewById<TextView>(R.id.textViewDescription).text = getString(
                R.string.format_profile_description, "?", "?")
            // The review detail line shows a login reward prompt instead of a review label.
            view.findViewById<TextView>(R.id.textViewReviewCountDetail).setText(R.string.profile_login_reward)
            // These use the same string formats as setViewData, filled with "?".
            view.findViewById<TextView>(R.id.textViewReviewCount).text = getString(
                R.string.format_profile_review_count, "?")
            // Same placeholder for the photo count.
            view.findViewById<TextView>(R.id.textViewPhotoCount).text = getString(
                R.string.format_profile_photo_count, "?")
        }
    }

    /**
     * Cancels every queued and running call made through this fragment's client once the fragment
     * stops.
     */
    override fun onStop() {
        // Cancel all requests
        this.okHttpClient.dispatcher().cancelAll()
        // super is called after cancelling, so the requests are dropped before the lifecycle moves
        // on.
        super.onStop()
    }

    /**
     * Facebook's login screen reports back through this method, and that is the only route to
     * onSuccess, onCancel and onError here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // callbackManager returns true when it consumed the result; only unhandled results go to
        // super.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
            // Results from other activities started by this fragment take this path.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /* Actions */

    override fun onClick(v: View?) {
        // Prevent interactions when updating
        if (view!!.findViewById<ProgressBar>(R.id.progressBar).visibility == ProgressBar.VISIBLE) {
            // A visible progress bar means a login, download or photo load is pending, so every
            // tap is ignored until it is hidden again.
            return
        }

        // Handle actions
        when(v?.id) {
            // Before LoginManager is called, the network is checked.
            R.id.buttonLogin -> {
                // Check network availability
                if (context?.let { it -> AppDelegate.hasNetworkAccess(it) } == false) {
                    // With a null context the comparison is null == false, which is false, so
                    // login goes ahead without the check.
                    presentUnreachableAlert()
                    // Returning here leaves the progress bar hidden, so the user can tap again.
                    return
                }

                // Show progress bar
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.VISIBLE

                // Request permissions and login
                LoginManager.getInstance().logInWithReadPermissions(this@ProfileFragment, listOf("email"))
            }
            // Photos open PhotoActivity directly instead of going through the delegate.
            R.id.linearLayoutPhotoCount -> {
                // Present photo collection
                startActivity(Intent(context, PhotoActivity::class.java))
            }
            // The current profile may still be null if no download or login has finished.
            R.id.linearLayoutEditAbout -> {
                // Edit profile
                delegate?.profileDidSelectEdit(profile)
            }
            else -> {
                // Show collections
                delegate?.profileDidSelect(v?.id ?: 0)
            }
        }
    }

    /* Data */

    private fun downloadData() {
        // Create URL
        val url = HttpUrl.parse(
            Constant.Service.standard(Constant.Service.PATH_GET_USER_BY_ID, Constant.Service.VERSION_2).toString()
        )?.newBuilder() ?: return

        // Create Request
        val builder = Request.Builder()

        // Add query parameter
        url.addQueryParameter("fb_id", PreferenceManager.getDefaultSharedPreferences(context)
            .getString(Constant.Preference.FACEBOOK_ID, null))

        // Add URL to request
        builder.url(url
            .build())

        // Enqueue request call
        okHttpClient.newCall(builder
            .build())
            .enqueue(object : OkHttpCallback() {
            // On success the parsed profile replaces the field and is rendered. The progress bar
            // stays up until the Glide listener reports on the photo.
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                // Proceed data
                if (success && resultObject != null) {
                    // Set profile
                    profile = Gson().fromJson(resultObject.toString(), Profile::class.java)

                    // Render data
                    setViewData()
                }
                else {
                    // Hide progress bar, so the screen answers taps again
                    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
                    // Any failure, including a response that does not parse to an object, shows
                    // the network-unreachable text.
                    presentAlert(R.string.alert_sign_in_error_title, R.string.alert_network_unreachable_content)
                }
            }
        })
    }

    /* Rendering */

    @SuppressLint("SetTextI18n")
    internal fun setViewData() {
        // Render with profile
        profile?.let { profile ->
            // Set photo and add request listener
            requestBuilder.load(profile.photoUrl)
                .listener(this@ProfileFragment)
                .into(view!!.findViewById<ImageView>(R.id.imageViewProfile))

            // Show name
            view!!.findViewById<TextView>(R.id.textViewProfile).text = profile.name

            // Determine level
            when {
                // Thresholds are checked from the highest down and the first match wins, so a
                // reviewNum of 75 skips 1000 and 100 and stops at 50 for level 4.
                profile.reviewNum >= 1000 -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_6)
                // 100 to 999 reviews.
                profile.reviewNum >= 100 -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_5)
                // 50 to 99 reviews.
                profile.reviewNum >= 50 -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_4)
                // 10 to 49 reviews.
                profile.reviewNum >= 10 -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_3)
                // 1 to 9 reviews; zero or negative falls to level 1.
                profile.reviewNum >= 1 -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_2)
                else -> view!!.findViewById<TextView>(R.id.textViewLevel).setText(R.string.profile_level_1)
            }

            // Determine badges
            val badgeIds = mutableListOf(R.drawable.level_1_small)
            // Badges add up rather than replacing each other. Every threshold reached adds one
            // after level 1, so 75 reviews gives the level 1, 2, 3 and 4 badges.
            if (profile.reviewNum >= 1) {
                badgeIds.add(R.drawable.level_2_small)
            }
            // Uses the same thresholds as the level text above.
            if (profile.reviewNum >= 10) {
                badgeIds.add(R.drawable.level_3_small)
            }
            // 50 or more adds the fourth badge.
            if (profile.reviewNum >= 50) {
                badgeIds.add(R.drawable.level_4_small)
            }
            // 100 or more adds the fifth badge.
            if (profile.reviewNum >= 100) {
                badgeIds.add(R.drawable.level_5_small)
            }
            // 1000 or more adds all six badges.
            if (profile.reviewNum >= 1000) {
                badgeIds.add(R.drawable.level_6_small)
            }

            // Remove all children except the first one
            for (index in view!!.findViewById<LinearLayout>(R.id.linearLayoutBadges).childCount - 1 downTo 1) {
                // Going from the last index down to 1 keeps the remaining indices stable while
                // views are removed. Child 0 from the layout is kept, and repeated renders do not
                // pile up badges.
                view!!.findViewById<LinearLayout>(R.id.linearLayoutBadges).removeView(
                    view!!.findViewById<LinearLayout>(R.id.linearLayoutBadges).getChildAt(index)
                )
            }

            // Add all badges
            for (badgeId in badgeIds) {
                // Inflate ImageView from badge layout
                layoutInflater.inflate(
                    R.layout.injection_badge_image,
                    view!!.findViewById(R.id.linearLayoutBadges),
                    false
                )
                    // Try casting to ImageView
                    ?.let { it as? ImageView }
                    // Continue on non-null
                    ?.apply {
                        // Set image resource
                        this.setImageResource(badgeId)
                        // Add to layout container
                        this@ProfileFragment.view!!.findViewById<LinearLayout>(R.id.linearLayoutBadges).addView(this)
                    }
            }

            // Render info
            view!!.findViewById<TextView>(R.id.textViewDescription).text = getString(R.string.format_profile_description,
                profile.reviewNum.toString(), profile.photoNum.toString())
            // Zero or fewer reviews shows the reward prompt instead of the reviews label.
            if (profile.reviewNum <= 0) {
                // Shown when the user has no reviews yet.
                view!!.findViewById<TextView>(R.id.textViewReviewCountDetail).setText(R.string.profile_review_reward)
            } else {
                // Shown once at least one review exists.
                view!!.findViewById<TextView>(R.id.textViewReviewCountDetail).setText(R.string.profile_my_reviews)
            }
            // Counts are turned into strings because the same formats take "?" in the logged-out
            // state.
            view!!.findViewById<TextView>(R.id.textViewReviewCount).text = getString(R.string.format_profile_review_count,
                profile.reviewNum.toString())
            // Photo count uses the same string format.
            view!!.findViewById<TextView>(R.id.textViewPhotoCount).text = getString(R.string.format_profile_photo_count,
                profile.photoNum.toString())
        }
    }

    /* FacebookCallback<LoginResult> */

    override fun onSuccess(loginResult: LoginResult?) {
        // Show profile and hide Facebook login button
        view!!.findViewById<FacebookLoginButton>(R.id.buttonLogin).visibility = FacebookLoginButton.GONE
        // The name area appears right away, while the progress bar set in onClick stays visible
        // until rendering or an error clears it.
        view!!.findViewById<TextView>(R.id.textViewProfile).visibility = TextView.VISIBLE

        // Create Facebook request
        GraphRequest.newMeRequest(loginResult?.accessToken, object : GraphRequest.GraphJSONObjectCallback {
            // Gets the Graph fields requested below, or an error in response.
            override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {
                // A Graph error shows an alert. When the alert is dismissed, the Facebook session
                // is logged out and the logged-out layout comes back.
                if (response != null && response.error != null) {
                    // Present alert
                    presentAlert(getString(R.string.alert_sign_in_error_title), response.error.errorMessage) {
                        // Sign out
                        LoginManager.getInstance().logOut()

                        // Hide profile and show Facebook login button
                        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
                        // The login button comes back so the user can try again.
                        view!!.findViewById<FacebookLoginButton>(R.id.buttonLogin).visibility = FacebookLoginButton.VISIBLE
                        // The name area is removed again.
                        view!!.findViewById<TextView>(R.id.textViewProfile).visibility = TextView.GONE
                    }
                }
                else {
                    // Create URL
                    val url = HttpUrl.parse(
                        Constant.Service.standard(Constant.Service.PATH_GET_USER_BY_ID, Constant.Service.VERSION_2).toString()
                    )?.newBuilder() ?: return

                    // Get Facebook ID
                    val facebookId = jsonObject!!.optString("id")

                    // Create Request
                    val builder = Request.Builder()

                    // Add query parameters
                    url.addQueryParameter("email", jsonObject.optString("email"))
                    // optString returns an empty string when a key is absent, so the server gets
                    // an empty email or name instead of a missing parameter.
                    url.addQueryParameter("name", jsonObject.optString("name"))
                    // The chain gives null when picture or data is absent, because the picture
                    // field comes back nested as picture.data.url.
                    url.addQueryParameter("photo_url", jsonObject.optJSONObject("picture")?.optJSONObject("data")?.optString("url"))
                    // The same id is saved as FACEBOOK_ID on success, and downloadData sends it as
                    // fb_id on later launches.
                    url.addQueryParameter("fb_id", facebookId)

                    // Add URL to request
                    builder.url(url
                        .build())

                    // Enqueue request call
                    okHttpClient.newCall(builder
                        .build())
                        .enqueue(object : OkHttpCallback() {
                            // Runs once the server answers the login request built from the Graph
                            // data.
                            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                                // Proceed data
                                if (success && resultObject != null) {
                                    // Rendering only happens when Gson yields a Profile.
                                    Gson().fromJson(resultObject.toString(), Profile::class.java)?.let { profile ->
                                        // Set profile
                                        this@ProfileFragment.profile = profile

                                        // Save user information
                                        with (PreferenceManager.getDefaultSharedPreferences(context).edit()) {
                                            // USER_ID is the key onViewCreated checks to decide
                                            // between downloading and showing the login button.
                                            putInt(Constant.Preference.USER_ID, profile.id)
                                            // The email comes from the server's profile, not from
                                            // the Graph response.
                                            putString(Constant.Preference.EMAIL, profile.email)
                                            // facebookId is the value captured from the Graph
                                            // response above.
                                            putString(Constant.Preference.FACEBOOK_ID, facebookId)
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk in the background.
                                            apply()
                                        }

                                        // Render data
                                        setViewData()
                                    }
                                }
                                else {
                                    // A failed server call also logs out of Facebook, so the next
                                    // tap starts a fresh login instead of reusing the session.
                                    presentAlert(R.string.alert_sign_in_error_title, R.string.alert_network_unreachable_content) {
                                        // Sign out
                                        LoginManager.getInstance().logOut()

                                        // Hide profile and show Facebook login button
                                        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
                                        // The login button is restored for a retry.
                                        view!!.findViewById<FacebookLoginButton>(R.id.buttonLogin).visibility = FacebookLoginButton.VISIBLE
                                        // The name area is hidden again.
                                        view!!.findViewById<TextView>(R.id.textViewProfile).visibility = TextView.GONE
                                    }
                                }
                            }
                        })
                }
            }
        }).apply {
            // Set request parameters
            val parameters = Bundle()
            // These field names match the keys read in onCompleted; picture.type(large) asks for
            // the larger photo URL.
            parameters.putString("fields", "name,email,picture.type(large)")
            // Parameters must be set before executeAsync sends the request.
            this.parameters = parameters

            // Execute request
            executeAsync()
        }
    }

    /**
     * A cancelled login only clears the busy flag; the login button was never hidden, so it stays
     * visible.
     */
    override fun onCancel() {
        // Hide progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
    }

    /**
     * A Facebook error is handled like a cancel, with no alert shown.
     */
    override fun onError(error: FacebookException?) {
        // Hide progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
    }

    /* RequestListener<Drawable> */

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // Hide progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
        // Returning false lets Glide continue its own failure handling on the ImageView.
        return false
    }

    /**
     * Called when the profile photo is ready, which makes it the final step that clears the busy
     * state after a download or login.
     */
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // Hide progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
        // Returning false lets Glide set the drawable on the ImageView with the cross-fade.
        return false
    }
}
