package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

/**
 * A review of one place. rating arrives as a string, reviewNum is the author's own review count,
 * and createdAt is a UTC time in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form the screens parse.
 */
data class Review(
    @SerializedName("author_name")
    val authorName: String = "",
    @SerializedName("author_photo_url")
    val authorPhotoUrl: String = "",
    @SerializedName("rating")
    val rating: String = "",
    @SerializedName("review_num")
    val reviewNum: Int = 0,
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("text")
    val text: String = ""
)
