/*
 * Lets the user pick one or more images from a content picker, shows them in a swipeable pager,
 * and returns them to the caller. A tap on the attach button first checks storage read permission.
 * If it is missing, the tap requests it with code 0, and a full grant replays the tap, which then
 * launches the picker with code 1. Picked URIs are appended to the shared images list, which both
 * the pager adapter and the position label read. The finish menu item sends the list back as the
 * result, and the requested permission array survives recreation through the saved state bundle.
 */
package com.jason.traveltaiwan.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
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
import android.widget.ImageButton

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.utility.presentPermissionAlert
import kotlinx.android.synthetic.main.activity_upload_image.*

class UploadImageActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    // Built once in onCreate with a cross-fade and reused by the adapter for every page, so it
    // must be assigned before the pager instantiates any item.
    private lateinit var requestBuilder: RequestBuilder<Drawable>
    // Permissions last asked for, kept so the result callback can check that the returned names
    // match in the same order; null until a request is made or restored.
    private var permissions: Array<String>? = null

    // Backing list for the pager: its size is both the page count and the total shown in the
    // label.
    private var images: MutableList<Uri> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_image)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Restores the array stored in onSaveInstanceState, so a permission result delivered after
        // recreation can still be matched.
        permissions = savedInstanceState?.getStringArray("com.jason.traveltaiwan.PERMISSIONS")
        this.requestBuilder = Glide.with(this)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())

        buttonAttachPhoto.setOnClickListener(this)

        this.viewPager.addOnPageChangeListener(this)
        this.viewPager.adapter = UploadImagePagerAdapter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the same key onCreate reads back; a null array is stored as null.
        outState.putStringArray("com.jason.traveltaiwan.PERMISSIONS", this.permissions)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Code 1 is the one onClick passes to startActivityForResult when launching the
            // picker.
            Constant.RequestCode.IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A multiple selection arrives as clipData, appended in its order. Many pickers
                    // also put a single pick in both, so data.data is read only without a clip.
                    data?.data?.takeIf { data.clipData == null }?.let {
                        images.add(it)
                    }
                    data?.clipData?.let { clipData ->
                        (0 until clipData.itemCount).forEach { index ->
                            images.add(clipData.getItemAt(index).uri)
                        }
                    }

                    // The adapter reads images directly, so it must be told the count changed or
                    // the pager keeps its old page count.
                    this.viewPager.adapter?.notifyDataSetChanged()

                    // The label starts at page 1 of the total; for example, three picked images
                    // give the format arguments 1 and 3.
                    this.textView.text = getString(R.string.format_upload_photo_label ,1, images.size)

                    // Once the button is hidden, only one picking round can happen per visit to
                    // this screen.
                    buttonAttachPhoto.visibility = View.GONE
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Constant.RequestCode.PERMISSION -> {
                // Hands the result to the default handling when no request was recorded or the
                // arrays differ in length, because the index-by-index comparison below needs all
                // three arrays to line up.
                if (this.permissions == null || this.permissions?.size != permissions.size || this.permissions?.size != grantResults.size) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    return
                }
                // Counts the positions where the name equals the one requested and the grant
                // succeeded; everything counts as granted only when that count equals the array
                // size, for example 1 of 1.
                val allPermissionsGranted = (0 until permissions.size).count {
                    this.permissions?.get(it) == permissions[it] && grantResults[it] == PackageManager.PERMISSION_GRANTED
                } == permissions.size

                if (allPermissionsGranted.not()) {
                    presentPermissionAlert(R.string.alert_permission_photo)
                } else {
                    // Replays the tap, so onClick now sees the granted permission and opens the
                    // picker.
                    buttonAttachPhoto.performClick()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_fragment_name, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            item?.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Puts the URIs as an array extra under the IMAGE key and sets RESULT_OK before
            // closing, so the caller gets them in its result callback.
            item?.itemId == R.id.menu_name_finish -> {
                val intent = Intent()
                intent.putExtra("com.jason.traveltaiwan.IMAGE", images.toTypedArray())
                this.setResult(Activity.RESULT_OK, intent)
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // The position is zero-based, so one is added; for example, page 0 of 4 images shows 1 and
        // 4.
        this.textView.text = getString(R.string.format_upload_photo_label , position + 1, this.images.size)
    }

    override fun onClick(v: View?) {
        when {
            v?.id == R.id.buttonAttachPhoto -> {
                // When READ_EXTERNAL_STORAGE is not granted, the array is stored before the
                // request so that onRequestPermissionsResult can compare against it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    this.permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    ActivityCompat.requestPermissions(this, this.permissions!!, Constant.RequestCode.PERMISSION)
                } else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    // Allows several images at once and asks only for items available on the
                    // device.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

                    // The picker is launched only when some activity can handle the intent;
                    // otherwise the tap does nothing.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(intent, Constant.RequestCode.IMAGE)
                    }
                }
            }
            else -> {}
        }
    }

    // Inflates one page per position and loads its image with Glide; each page view doubles as its
    // own key object.
    private inner class UploadImagePagerAdapter: PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = LayoutInflater.from(this@UploadImageActivity).inflate(R.layout.cell_image_pager, container, false)
            // The cell layout's root is cast to ImageButton, and Glide loads the URI at this
            // position into it.
            this@UploadImageActivity.requestBuilder.load(this@UploadImageActivity.images[position]).into(itemView as ImageButton)
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * This comparison works because instantiateItem returns the view itself as the key.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun getCount(): Int = this@UploadImageActivity.images.size
    }
}
