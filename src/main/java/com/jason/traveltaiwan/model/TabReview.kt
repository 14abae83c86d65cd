package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * A review the user wrote, with the reviewed place. As in Photo, Gson maps restaurant_id, spot_id
 * or hotel_id into parentId, so one class serves the reviews of all three kinds. rate is the
 * place's rating and rating the user's own, both as strings.
 */
data class TabReview(
    @SerializedName(value = "restaurant_id", alternate = ["spot_id", "hotel_id"])
    val parentId: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("cover_pic")
    val coverPic: String = "",
    @SerializedName("rate")
    val rate: String = "",
    @SerializedName("address")
    val address: String = "",
    @SerializedName("rating")
    val rating: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("text")
    val text: String = ""
)
