/*
 * County read by Gson; the JSON key city_id fills cityId, which City uses to filter its counties.
 */
package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

data class County(
    @SerializedName(value = "city_id") val cityId: Int = 0,
    @SerializedName(value = "id") val id: Int = 0,
    @SerializedName(value = "name") val name: String = ""
)
