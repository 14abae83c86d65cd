package com.jason.traveltaiwan.fragment

import com.google.gson.Gson
import com.jason.traveltaiwan.model.More
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback dispatched when downloading recommended attractions
 */
class AttractionMoreCallback(
    /**
     * Containing detail fragment for handling UI and retrying request
     */
    containingFragment: DetailFragment
) : OkHttpCallback() {

    /**
     * Containing fragment for caller
     */
    internal val fragment = containingFragment

    override fun onResponse(
        success: Boolean,
        headers: Headers?,
        resultObject: JSONObject?,
        resultArray: JSONArray?
    ) {
        fragment.view ?: return
        // Attraction results fill the top slot only when food left it empty; otherwise they go to
        // the bottom slot.
        if (success && (resultArray != null)) { // If response is OK, parse response body
            val topMoreItems = Gson().fromJson<List<More>>(
                resultArray.toString(),
                AttractionMoreTypeToken().type
            )
            // This null check is the only thing deciding the slot, so a stale top list from
            // earlier sends fresh attractions to the bottom.
            if (fragment.topMoreItems == null) {
                fragment.topMoreItems = topMoreItems
                fragment.setViewDataTopMore()
            } else {
                fragment.bottomMoreItems = topMoreItems
                fragment.setViewDataBottomMore()
            }
            // Hotels are always requested next, so attractions must succeed before the chain
            // reaches hotels.
            fragment.downloadHotel()
        } else { // If response is wrong, show alert
            // A retry restarts only the attraction request; food results already stored are kept.
            fragment.presentRequestErrorAlert { retry -> AttractionRetryCallback(this).invoke(retry) }
        }
    }

}
