/*
 * Holds a shorter entry from JSON, using only some of the keys ListItem reads.
 */
package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * Any key missing from the JSON keeps its empty or zero default.
 */
data class More(
    @SerializedName("bearing")
    val bearing: Int = 0,
    @SerializedName("cover_pic")
    val coverPic: String = "",
    @SerializedName("distance")
    val distance: Double = 0.0,
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("rate")
    val rate: String = ""
)
