/*
 * Holds one photo read from JSON, with its id, picture URL, owning user and parent item.
 */
package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * parentId is filled from restaurant_id, spot_id or hotel_id, whichever the JSON contains.
 */
data class Photo(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("pic_url")
    val picUrl: String = "",
    @SerializedName(value = "restaurant_id", alternate = ["spot_id", "hotel_id"])
    val parentId: Int = 0,
    @SerializedName("user_id")
    val userId: Int = 0
)
