/*
 * Holds one listing entry as Gson reads it from JSON: a place's address, ids, cover picture,
 * distance, bearing, rating and review count, plus the text, date, author and author rating of one
 * review.
 */
package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and Gson
 * leaves any JSON key that is missing at its default.
 */
data class ListItem(
    @SerializedName("address")
    val address: String = "",
    @SerializedName("bearing")
    val bearing: Int = 0,
    @SerializedName("city_id")
    val cityId: Int = 0,
    @SerializedName("county_id")
    val countyId: Int = 0,
    @SerializedName("cover_pic")
    val coverPic: String = "",
    @SerializedName("distance")
    val distance: Double = 0.0,
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("rate")
    val rate: String = "",
    @SerializedName("reivew_content")
    val reivewContent: String = "",
    @SerializedName("reivew_create_date")
    val reivewCreateDate: String = "",
    @SerializedName("reivew_user_head_url")
    val reivewUserHeadUrl: String = "",
    @SerializedName("reivew_user_name")
    val reivewUserName: String = "",
    @SerializedName("reivew_user_rate")
    val reivewUserRate: Double = 0.0,
    @SerializedName("review_size")
    val reviewSize: Int = 0
)
