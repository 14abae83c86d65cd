package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * One search result row. The rate value arrives as a string and distance is in kilometres.
 */
data class SearchItem(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("cover_pic")
    val coverPic: String = "",
    @SerializedName("rate")
    val rate: String = "",
    @SerializedName("distance")
    val distance: Double = 0.0,
    @SerializedName("address")
    val address: String = ""
)
