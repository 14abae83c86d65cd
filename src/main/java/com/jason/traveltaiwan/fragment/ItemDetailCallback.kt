package com.jason.traveltaiwan.fragment

import android.view.View
import android.widget.ProgressBar
import com.google.gson.Gson
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.DetailItem
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback dispatched when downloading item full info
 */
class ItemDetailCallback(
    /**
     * Containing detail fragment for handling UI and retrying request
     */
    containingFragment: DetailFragment,
    /**
     * Whether downloading recommended items or not
     */
    private val downloadMoreItems: Boolean
) : OkHttpCallback() {

    /**
     * Containing fragment for caller
     */
    internal val fragment = containingFragment

    /**
     * Starts the food, attraction, hotel chain when recommendations are wanted; otherwise this is
     * the final step.
     */
    override fun onResponse(
        success: Boolean,
        headers: Headers?,
        resultObject: JSONObject?,
        resultArray: JSONArray?
    ) {
        // The callback can arrive after the view is destroyed, and synthetic view lookups need a
        // live view, so the work is skipped then.
        fragment.view ?: return
        // A response that is an array, not an object, counts as a failure and shows the alert.
        if (success && (resultObject != null)) { // If response is OK, parse response body
            fragment.detailItem = Gson().fromJson(
                resultObject.toString(),
                DetailItem::class.java
            )
            fragment.setViewData()
            // When recommendations are not wanted, this is the last request, so it hides the
            // progress bar itself.
            if (this.downloadMoreItems) {
                fragment.downloadFood()
            } else {
                fragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.INVISIBLE
            }
        } else { // If response is wrong, show alert
            // A retry requests the item again; the recommendation flag is not carried into the
            // retry here.
            fragment.presentRequestErrorAlert { retry -> ItemRetryCallback(this).invoke(retry) }
        }
    }

}
