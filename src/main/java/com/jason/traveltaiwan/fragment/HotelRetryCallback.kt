package com.jason.traveltaiwan.fragment

/**
 * Callback dispatched when clicking Retry alert button
 * Retries from downloading recommended attractions, which then downloads hotels again
 */
internal class HotelRetryCallback(
    /**
     * Callback dispatched when downloading recommended hotels
     */
    private val callback: HotelMoreCallback
) : (Boolean) -> Unit {

    /**
     * Hotels are not requested directly; retrying restarts at attractions, which requests hotels
     * again on success.
     */
    override fun invoke(retry: Boolean) {
        if (retry) {
            callback.fragment.downloadAttraction()
        }
    }

}
