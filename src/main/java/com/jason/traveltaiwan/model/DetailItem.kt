package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * One place as spot_detail, res_detail and hotel_detail return it: the place itself under "item",
 * its categories, its facility/dish/room photos, its newest reviews and the URLs of its own
 * pictures (cover first). rate travels as a string, like ListItem's.
 */
data class DetailItem(
    @SerializedName("item")
    val item: Item = Item(),
    @SerializedName("types")
    val types: List<Type> = emptyList(),
    @SerializedName("photos")
    val photos: List<Photo> = emptyList(),
    @SerializedName("reviews")
    val reviews: List<Review> = emptyList(),
    @SerializedName("images")
    val images: List<String> = emptyList()
) {

    data class Item(
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("name")
        val name: String = "",
        @SerializedName("rate")
        val rate: String = "",
        @SerializedName("review_size")
        val reviewSize: Int = 0,
        @SerializedName("phone")
        val phone: String = "",
        @SerializedName("address")
        val address: String = "",
        @SerializedName("weekday_open_text")
        val weekdayOpenText: String = "",
        @SerializedName("lat")
        val lat: Double = 0.0,
        @SerializedName("lng")
        val lng: Double = 0.0
    )

    data class Type(
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("name")
        val name: String = ""
    )
}
