package com.jason.traveltaiwan.fragment

import com.google.gson.Gson
import com.jason.traveltaiwan.model.More
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentRequestErrorAlert
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback dispatched when downloading recommended foods
 */
class FoodMoreCallback(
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
        // Food always fills the top slot and then starts attractions, making food the first step
        // of the chain.
        if (success && (resultArray != null)) { // If response is OK, parse response body
            fragment.topMoreItems = Gson().fromJson<List<More>>(
                resultArray.toString(),
                FoodMoreTypeToken().type
            )
            fragment.setViewDataTopMore()
            fragment.downloadAttraction()
        } else { // If response is wrong, show alert
            // On failure the chain stops here until a retry; attractions and hotels are never
            // requested.
            fragment.presentRequestErrorAlert { retry -> FoodRetryCallback(this).invoke(retry) }
        }
    }

}
