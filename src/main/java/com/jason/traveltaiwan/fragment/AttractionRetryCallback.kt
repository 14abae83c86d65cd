package com.jason.traveltaiwan.fragment

/**
 * Callback dispatched when clicking retry alert button
 * Need to retry download recommended attractions
 */
internal class AttractionRetryCallback(
    /**
     * Callback dispatched when downloading recommended attractions
     */
    private val callback: AttractionMoreCallback
) : (Boolean) -> Unit {

    /**
     * Retrying with false does nothing; the alert is simply dismissed and the chain stops here.
     */
    override fun invoke(retry: Boolean) {
        if (retry) {
            callback.fragment.downloadAttraction()
        }
    }

}
