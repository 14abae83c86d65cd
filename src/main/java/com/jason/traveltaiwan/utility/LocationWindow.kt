/*
 * Shows a focusable popup for picking a city on the left wheel and one of its counties on the
 * right, with both lists read from raw JSON resources. Init loads and links the data, sets the
 * width, routes clicks to onClick and fills both wheels; moving the left wheel resets and refills
 * the right one. onClick hands the chosen city and county to the delegate only for the submit
 * button, and it dismisses the popup on every click.
 */
package com.jason.traveltaiwan.utility

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.view.NumberPicker
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The trailing true makes the popup focusable; the height stays WRAP_CONTENT while the width is
 * replaced in init.
 */
class LocationWindow(context: Context,
                     private val delegate: LocationWindowDelegate) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_location, null), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true), View.OnClickListener {

    private val leftPicker = contentView.findViewById<NumberPicker>(R.id.leftPicker)
    private val rightPicker = contentView.findViewById<NumberPicker>(R.id.rightPicker)
    /**
     * Set once in init, and a left-picker value is an index into this list.
     */
    private val cities: List<City>

    interface LocationWindowDelegate {
        fun locationDidSelect(locationPair: Pair<City, County>)
    }

    init {

        // Every city is handed the whole county list; City keeps only its own counties, so the
        // right picker lists those of the picked city.
        val counties: List<County> = readCounties(context = context)

        cities = readCities(context = context)
        for (city in cities) {
            // This must run before the pickers are filled, since both read each city's counties.
            city.counties = counties
        }


        context.resources.apply {
            // Converts 288dp to pixels with the screen density, e.g. 864 px at density 3.0.
            this@LocationWindow.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, this.displayMetrics).toInt()
        }

        contentView.apply {
            this.setOnClickListener(this@LocationWindow)
            findViewById<Button>(R.id.buttonSubmit).setOnClickListener(this@LocationWindow)
            findViewById<Button>(R.id.buttonCancel).setOnClickListener(this@LocationWindow)
        }

        // Set CityPicker's value, displayed value and change values.
        leftPicker?.apply {
            this.maxValue = cities.size - 1
            this.displayedValues = cities.map { it.name }.toTypedArray()

            this.wrapSelectorWheel = false

            this.setOnValueChangedListener { picker, oldVal, newVal ->
                rightPicker?.apply {
                    // The wheel goes back to the first county before the range changes, so the
                    // index stays valid when the new city has fewer counties.
                    this.value = 0

                    // Update county picker data
                    this.maxValue = cities[leftPicker.value].counties.size - 1
                    this.displayedValues = cities[leftPicker.value].counties.map { it.name }.toTypedArray()
                }
            }
        }

        rightPicker?.apply {
            this.value = 0
            this.maxValue = cities[leftPicker.value].counties.size - 1
            this.displayedValues = cities[leftPicker.value].counties.map { it.name }.toTypedArray()

            this.wrapSelectorWheel = false
        }


        this.animationStyle = android.R.style.Animation_Dialog
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.buttonSubmit) {
            // The county index points into the selected city's own list, which the left picker's
            // listener keeps in range.
            delegate.locationDidSelect(locationPair = Pair(cities[leftPicker.value], cities[leftPicker.value].counties[rightPicker.value]))
        }

        this.dismiss()
    }

    /**
     * Joins the resource's lines into one string and lets Gson build a List<City>. The TypeToken
     * keeps the element type, and use closes the reader even if parsing throws.
     */
    private fun readCities(context: Context): List<City> {
        return BufferedReader(InputStreamReader(context.resources.openRawResource(R.raw.cities))).use {
            val jsonString: String = it.lineSequence().joinToString("")
            val gson = Gson()
            val listType = object : TypeToken<List<City>>() {}.type

            return@use gson.fromJson(jsonString, listType)
        }
    }

    private fun readCounties(context: Context): List<County> {

        return BufferedReader(InputStreamReader(context.resources.openRawResource(R.raw.counties))).use {
            val jsonString: String = it.lineSequence().joinToString("")
            val gson = Gson()
            val listType = object : TypeToken<List<County>>() {}.type

            return@use gson.fromJson(jsonString, listType)
        }
    }
}
