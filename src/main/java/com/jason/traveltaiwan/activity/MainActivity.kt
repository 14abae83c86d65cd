/*
 * Hosts two bottom tabs, each a MainFragment told apart by a SENDER class-name argument, and acts
 * as the delegate for every child screen. Each delegate callback builds the next fragment with its
 * arguments in a Bundle and pushes it onto the current tab's child back stack through
 * replaceContentFragment, which also shows the toolbar up arrow; onBackPressed pops that stack and
 * hides the arrow when it empties. Location fixes go from the fused client into the shared
 * ViewModel's location LiveData: they are requested in onResume once permission is granted and
 * removed in onPause. Opening a detail screen also advances a counter that shows an interstitial
 * ad on every fourth opening.
 */
package com.jason.traveltaiwan.activity

import android.Manifest
import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TabHost

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.fragment.AddressFragment
import com.jason.traveltaiwan.fragment.CategoryFragment
import com.jason.traveltaiwan.fragment.CollectionFragment
import com.jason.traveltaiwan.fragment.CollectionTabFragment
import com.jason.traveltaiwan.fragment.CreateFragment
import com.jason.traveltaiwan.fragment.DetailFragment
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import com.jason.traveltaiwan.fragment.MainFragment
import com.jason.traveltaiwan.fragment.NameFragment
import com.jason.traveltaiwan.fragment.ProfileEditFragment
import com.jason.traveltaiwan.fragment.ProfileFragment
import com.jason.traveltaiwan.fragment.ReviewFragment
import com.jason.traveltaiwan.fragment.ReviewListFragment
import com.jason.traveltaiwan.fragment.ReviewTabFragment
import com.jason.traveltaiwan.fragment.SearchFragment
import com.jason.traveltaiwan.fragment.TextInputFragment
import com.jason.traveltaiwan.model.Collection
import com.jason.traveltaiwan.model.DetailItem
import com.jason.traveltaiwan.model.ListItem
import com.jason.traveltaiwan.model.More
import com.jason.traveltaiwan.model.Profile
import com.jason.traveltaiwan.model.SearchItem
import com.jason.traveltaiwan.model.TabReview
import com.jason.traveltaiwan.utility.CustomTabHost
import com.jason.traveltaiwan.utility.Logger
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.presentPermissionAlert
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), TabHost.OnTabChangeListener, HomeFragment.HomeFragmentDelegate,
    ListTabFragment.ListTabFragmentDelegate, CollectionTabFragment.CollectionTabFragmentDelegate,
    SearchFragment.SearchFragmentDelegate, DetailFragment.DetailFragmentDelegate,
    ListFragment.ListFragmentDelegate, ProfileFragment.ProfileFragmentDelegate,
    ProfileEditFragment.ProfileEditFragmentDelegate, CreateFragment.CreateFragmentDelegate,
    CollectionFragment.CollectionFragmentDelegate, ReviewTabFragment.ReviewTabFragmentDelegate {

    // Shared activity-scoped state obtained through getViewModel: title drives the toolbar text,
    // and location receives each fix delivered to locationCallback.
    class ViewModel (var title: MutableLiveData<String> = MutableLiveData(),
                     var location: MutableLiveData<Location> = MutableLiveData()): android.arch.lifecycle.ViewModel()

    // Detail screens opened since the last interstitial. The callbacks that open a DetailFragment
    // increment it, and it resets to 0 when the ad is shown.
    private var count: Int = 0
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationClient: FusedLocationProviderClient
    // Stays null until a location permission request has been made. Once set, onResume no longer
    // asks again, and onRequestPermissionsResult compares the returned names against it.
    // It is saved and restored so that recreating the activity while the dialog is up does not
    // trigger a second request.
    private var permissions: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // Observing with the activity as lifecycle owner means the title only updates the TextView
        // while the activity is started.
        getViewModel(ViewModel::class.java).title.observe(this, Observer { textViewTitle.text = it })
        // Interstitial ad
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.admob_interstitial_id)
        interstitialAd.loadAd(AdRequest.Builder().build())
        // Loads a new ad as soon as the shown one is closed, so a later show() call has fresh
        // content.
        interstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() { interstitialAd.loadAd(AdRequest.Builder().build()) }
        }
        // Set tab host
        tabHost.setup(this, supportFragmentManager, R.id.content)
        // Both tabs host MainFragment. The SENDER string tells each instance which root screen to
        // present, and the tab id is that screen's class name.
        tabHost.addTab(
            tabHost.newTabSpec(HomeFragment::class.java.name).apply {
                setIndicator(inflateTabView(R.drawable.tab_button_house))
            }, MainFragment::class.java, Bundle().apply {
                putString("com.jason.traveltaiwan.SENDER", HomeFragment::class.java.name)
            }
        )
        tabHost.addTab(
            tabHost.newTabSpec(ProfileFragment::class.java.name).apply {
                setIndicator(inflateTabView(R.drawable.tab_button_man))
            }, MainFragment::class.java, Bundle().apply {
                putString("com.jason.traveltaiwan.SENDER", ProfileFragment::class.java.name)
            }
        )
        // Registered after both tabs exist, so adding the first tab does not run onTabChanged.
        tabHost.setOnTabChangedListener(this)
        // Location Callback
        locationCallback = object: LocationCallback() {
            // Updates are requested on mainLooper, so this runs on the main thread and can assign
            // LiveData.value directly. A null result or a missing lastLocation is ignored.
            override fun onLocationResult(result: LocationResult?) {
                Logger.d("onLocationResult: ${result?.lastLocation}")
                result?.lastLocation?.let {
                    getViewModel(ViewModel::class.java).location.value = it
                }
            }
        }
        // Location Client
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Permissions
        savedInstanceState?.let {
            // Restoring the array keeps the request-once rule across rotation. A null stored value
            // comes back as null and allows a fresh check.
            permissions = it.getStringArray("com.jason.traveltaiwan.PERMISSIONS")
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-null array means a request was already issued. In that case the user is not asked
        // again.
        if (permissions == null) {
            // This branch runs only when fine location is not yet granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                // The same request code is matched in onRequestPermissionsResult. Returning here
                // avoids requesting updates before the user has answered.
                ActivityCompat.requestPermissions(this, permissions!!, Constant.RequestCode.PERMISSION)
                return
            }
        }
        // Updates are requested only while the permission is granted; a denied one asks for none.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Interval is in milliseconds, so 60000 asks for a fix about once a minute.
        locationClient.requestLocationUpdates(
            LocationRequest.create().apply { interval = 60000 }, locationCallback, mainLooper)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, so location is tracked only while the activity is in the
        // foreground.
        locationClient.removeLocationUpdates(locationCallback)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            // Stores null as well when no request was made, which makes the restore in onCreate
            // leave the field null.
            it.putStringArray("com.jason.traveltaiwan.PERMISSIONS", permissions)
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            Constant.RequestCode.PERMISSION-> {
                // Proceeds only when the stored array and both returned arrays have the same
                // length. A cancelled dialog returns empty arrays, so it falls through to super.
                if (this.permissions != null && this.permissions!!.size == permissions.size &&
                        this.permissions!!.size == grantResults.size) {
                    var i = 0
                    // Counts the positions where the returned name matches the requested one at
                    // the same index and was granted. Example: one permission asked and granted
                    // gives i = 1, which equals the size of 1, so updates start; if denied, i = 0
                    // and the alert is shown.
                    for (index in permissions.indices) {
                        if (this.permissions?.get(index) == permissions[index]) {
                            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                                i += 1
                            }
                        }
                    }
                    if (i != permissions.size) {
                        presentPermissionAlert(R.string.alert_permission_location)
                    } else {
                        // Uses a LocationRequest with its default settings rather than the
                        // one-minute interval set in onResume.
                        locationClient.requestLocationUpdates(
                            LocationRequest.create(), locationCallback, mainLooper)
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
            }
            else-> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Shows the up arrow only if the newly selected tab already has pushed screens. The elvis
    // operator binds tighter than the comparison, so a null manager counts as 0 entries.
    override fun onTabChanged(tabId: String?) { supportActionBar?.setDisplayHomeAsUpEnabled(tabHost.childFragmentManager?.backStackEntryCount ?: 0 > 0) }

    // Inflates with no parent and sets the tab icon on the layout's ImageView.
    private fun inflateTabView(drawable: Int): View = layoutInflater.inflate(R.layout.tab_bottom, null, false).apply { findViewById<ImageView>(R.id.imageView).setImageResource(drawable) }

    // Pushes a screen inside the current tab. The first back-stack entry is tagged with the
    // activity's class name and later entries with the fragment's class name. The same enter
    // animation runs for push and pop-enter, with no exit animation. When the child manager is
    // null, only the up arrow changes.
    private fun replaceContentFragment(fragment: Fragment) {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tabHost.childFragmentManager?.let {
            val tag = if (it.backStackEntryCount > 0) fragment.javaClass.name else javaClass.name
            it.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0, R.anim.fragment_enter, 0).replace(R.id.content, fragment).apply {
                addToBackStack(tag)
            }.commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            // The toolbar up arrow behaves exactly like the system back button.
            android.R.id.home-> { onBackPressed(); true }
            else-> super.onOptionsItemSelected(item)
        }
    }

    // Back pops within the current tab first and hides the up arrow once that tab's stack is
    // empty. Only when nothing is left to pop does the default activity back behavior run.
    override fun onBackPressed() {
        tabHost.childFragmentManager?.let {
            if (it.backStackEntryCount > 0) {
                it.popBackStackImmediate()
                if (it.backStackEntryCount <= 0) { supportActionBar?.setDisplayHomeAsUpEnabled(false) }
                return
            }
        }
        super.onBackPressed()
    }

    // The sender is the id of the tapped view on the home screen. Search and collection have their
    // own screens; any other id opens a ListTabFragment, which receives that id as SENDER.
    override fun homeDidSelect(sender: Int) {
        when(sender) {
            R.id.buttonReview-> replaceContentFragment(SearchFragment())
            R.id.buttonCollection-> replaceContentFragment(CollectionTabFragment())
            else-> replaceContentFragment(ListTabFragment().apply { arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender) } })
        }
    }

    // DetailFragment receives the category sender, the item id under EXTRA_UID and the cover
    // picture.
    override fun listTabDidSelectItem(sender: Int, item: ListItem) {
        replaceContentFragment(DetailFragment().apply { arguments = Bundle().apply {
            putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, item.id); putString("com.jason.traveltaiwan.IMAGE", item.coverPic) } })
        count += 1
        // Counts after opening the screen. Openings 1 to 3 only increment the counter; the fourth
        // makes it 4, which is greater than 3, so it resets to 0 and the interstitial is shown.
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    // The sender here is a tab index. Indexes 0, 1 and 2 (the tabs' order: food, attraction, hotel)
    // are mapped to the kind-of-place ids that DetailFragment reads; any other index adds no SENDER at
    // all.
    override fun collectionTabDidSelectCollection(sender: Int, collection: Collection) {
        replaceContentFragment(DetailFragment().apply {
            arguments = Bundle().apply {
                when (sender) {
                    0 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainFoodFragment)
                    1 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainAttractionFragment)
                    2 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainHotelFragment)
                }
                putInt(Intent.EXTRA_UID, collection.id)
                putString("com.jason.traveltaiwan.IMAGE", collection.image) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    override fun searchDidSelectItem(sender: Int, item: SearchItem) {
        replaceContentFragment(DetailFragment().apply { arguments = Bundle().apply {
            putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, item.id); putString("com.jason.traveltaiwan.IMAGE", item.coverPic) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    // Opens the full review list for the item currently shown in the detail screen.
    override fun detailDidSelectMoreReview(sender: Int, item: DetailItem) {
        replaceContentFragment(ReviewListFragment().apply{ arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, item.item.id) } })
    }

    // Passes the item's id and name plus the rating already chosen on the detail screen to the
    // review form.
    override fun detailDidSelectReview(sender: Int, rating: Float, detailItem: DetailItem) {
        replaceContentFragment(ReviewFragment().apply { arguments = Bundle().apply {
            putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, detailItem.item.id); putString("com.jason.traveltaiwan.NAME", detailItem.item.name); putFloat("com.jason.traveltaiwan.RATING", rating) } })
    }
    // This overload opens another place's detail and counts toward the interstitial.
    override fun detailDidSelectMore(sender: Int, more: More) {
        replaceContentFragment(DetailFragment().apply { arguments = Bundle().apply {
            putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, more.id); putString("com.jason.traveltaiwan.IMAGE", more.coverPic) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    // This overload opens a ListFragment filtered by destination and does not count toward the ad.
    override fun detailDidSelectMore(sender: Int, destination: Int) {
        replaceContentFragment(ListFragment().apply { arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender); putInt("com.jason.traveltaiwan.DESTINATION", destination) } })
    }

    override fun listDidSelectItem(sender: Int, item: ListItem) {
        replaceContentFragment(DetailFragment().apply { arguments = Bundle().apply {
            putInt("com.jason.traveltaiwan.SENDER", sender); putInt(Intent.EXTRA_UID, item.id); putString("com.jason.traveltaiwan.IMAGE", item.coverPic) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    // The three collection row ids share one CollectionFragment screen, which receives the
    // tapped id. Any id not listed falls through to CreateFragment.
    override fun profileDidSelect(sender: Int) {
        when(sender) {
            R.id.linearLayoutHotelCollection, R.id.linearLayoutFoodCollection, R.id.linearLayoutAttractionCollection-> replaceContentFragment(CollectionFragment().apply { arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender) } })
            R.id.linearLayoutReviewCount-> replaceContentFragment(ReviewTabFragment())
            R.id.buttonReview-> replaceContentFragment(SearchFragment())
            else-> replaceContentFragment(CreateFragment().apply { arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender) } })
        }
    }

    // The profile may be null and is passed as a Parcelable argument either way.
    override fun profileDidSelectEdit(profile: Profile?) {
        replaceContentFragment(ProfileEditFragment().apply { arguments = Bundle().apply { putParcelable("com.jason.traveltaiwan.PROFILE", profile) } })
    }

    // NameFragment receives the caller's class name as SENDER, which tells it which screen is
    // asking for the name.
    override fun profileEditDidTapName() {
        replaceContentFragment(NameFragment().apply { arguments = Bundle().apply { putString("com.jason.traveltaiwan.SENDER", ProfileEditFragment::class.java.name) } })
    }

    // Here SENDER is a String: a class name for the name screen, and for the else branch the
    // tapped view id converted with toString().
    override fun createDidSelect(sender: Int) {
        when(sender) {
            R.id.linearLayoutName-> replaceContentFragment(NameFragment().apply { arguments = Bundle().apply { putString("com.jason.traveltaiwan.SENDER", CreateFragment::class.java.name) } })
            R.id.linearLayoutAddress-> replaceContentFragment(AddressFragment())
            else-> replaceContentFragment(TextInputFragment().apply { arguments = Bundle().apply { putString("com.jason.traveltaiwan.SENDER", sender.toString()) } })
        }
    }

    // Unlike createDidSelect, this passes the sender as an Int.
    override fun createDidSelectCategory(sender: Int) {
        replaceContentFragment(CategoryFragment().apply { arguments = Bundle().apply { putInt("com.jason.traveltaiwan.SENDER", sender) } })
    }

    // Maps the tapped collection row id to the matching kind-of-place id that DetailFragment
    // expects. An unmatched id adds no SENDER.
    override fun collectionDidSelectCollection(sender: Int, collection: Collection) {
        replaceContentFragment(DetailFragment().apply {
            arguments = Bundle().apply {
                when (sender) {
                    R.id.linearLayoutFoodCollection-> putInt("com.jason.traveltaiwan.SENDER", R.id.mainFoodFragment)
                    R.id.linearLayoutHotelCollection-> putInt("com.jason.traveltaiwan.SENDER", R.id.mainHotelFragment)
                    R.id.linearLayoutAttractionCollection-> putInt("com.jason.traveltaiwan.SENDER", R.id.mainAttractionFragment)
                }
                putInt(Intent.EXTRA_UID, collection.id)
                putString("com.jason.traveltaiwan.IMAGE", collection.image) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }

    // Opens the detail of the place that was reviewed, using parentId as its id and the same
    // index-to-kind mapping as collectionTabDidSelectCollection.
    override fun reviewDidSelectReview(sender: Int, tabReview: TabReview) {
        replaceContentFragment(DetailFragment().apply {
            arguments = Bundle().apply {
                when (sender) {
                    0 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainFoodFragment)
                    1 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainAttractionFragment)
                    2 -> putInt("com.jason.traveltaiwan.SENDER", R.id.mainHotelFragment)
                }
                putInt(Intent.EXTRA_UID, tabReview.parentId)
                putString("com.jason.traveltaiwan.IMAGE", tabReview.coverPic) } })
        count += 1
        if (count > 3) { count = 0; interstitialAd.show() }
    }
}
