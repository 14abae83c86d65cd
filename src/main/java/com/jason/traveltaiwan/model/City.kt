package com.jason.traveltaiwan.model

import com.google.gson.annotations.SerializedName

class City(
    @SerializedName(value = "id") val id: Int = 0,
    @SerializedName(value = "name") val name: String = ""
) {
    // Keeps only counties of this city, plus those with city id -1
    var counties = listOf<County>()
        set(value) {
            // Filtering happens on assignment, so counties always holds only matching entries; a
            // city id of -1 marks entries shared by all cities.
            field = value.filter { it.cityId == id || it.cityId == -1 }
        }
}
