package com.jason.traveltaiwan.fragment

import android.view.View
import android.widget.ProgressBar
import com.google.gson.Gson
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.More
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import com.jason.traveltaiwan.utility.requireView
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback dispatched when downloading recommended hotels
 */
class HotelMoreCallback(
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
        // Hotels always fill the bottom slot, overwriting any attraction list placed there.
        if (success && (resultArray != null)) { // If response is OK, parse response body
            fragment.bottomMoreItems = Gson().fromJson<List<More>>(
                resultArray.toString(),
                HotelMoreTypeToken().type
            )
            fragment.setViewDataBottomMore()
            // Hotels are the last step, so the progress bar is hidden only here; a failure leaves
            // it visible behind the alert.
            fragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.INVISIBLE
        } else { // If response is wrong, show alert
            // The retry goes back to attractions, so whichever slot attractions fill is replaced
            // before hotels load again.
            fragment.presentRequestErrorAlert { retry -> HotelRetryCallback(this).invoke(retry) }
        }
    }

}
