package com.jason.traveltaiwan.fragment

/**
 * Callback dispatched when clicking retry alert button
 * Need to retry download recommended foods
 */
internal class FoodRetryCallback(
    /**
     * Callback dispatched when downloading recommended foods
     */
    private val callback: FoodMoreCallback
) : (Boolean) -> Unit {

    /**
     * Retrying repeats only the food request, which then continues into attractions again.
     */
    override fun invoke(retry: Boolean) {
        if (retry) {
            callback.fragment.downloadFood()
        }
    }

}
