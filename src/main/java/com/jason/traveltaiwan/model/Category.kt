/*
 * Category read by Gson from the JSON keys id and name.
 */
package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName(value = "id") val id: Int = 0,
    @SerializedName(value = "name") val name: String = ""
)
