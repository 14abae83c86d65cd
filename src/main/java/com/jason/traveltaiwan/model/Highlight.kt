package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * A home screen banner: the picture to show and the page it opens.
 */
data class Highlight(
    @SerializedName("pic_url")
    val picUrl: String = "",
    @SerializedName("link_url")
    val linkUrl: String = ""
)
