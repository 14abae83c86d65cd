package com.jason.traveltaiwan.fragment

/**
 * Callback dispatched when clicking retry button
 * Need to retry download item full info
 */
internal class ItemRetryCallback(
    /**
     * Callback dispatched when downloading item full info
     */
    private val callback: ItemDetailCallback
) : (Boolean) -> Unit {

    override fun invoke(retry: Boolean) {
        if (retry) {
            callback.fragment.downloadItem()
        }
    }

}
