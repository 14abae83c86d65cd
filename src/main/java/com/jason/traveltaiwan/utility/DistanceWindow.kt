/*
 * A popup with two linked wheels. The left wheel lists cities. The right wheel lists either
 * distances or the counties of the selected city. Left index 0 means distance mode: the right
 * wheel shows distances with a "Km" suffix, and submit reports an Int. Any other left index shows
 * that city's counties, and submit reports the city and county as a pair. The left wheel's change
 * listener rebuilds the right wheel each time, so the right wheel's contents follow the left
 * selection. Every click closes the window, but only submit notifies the delegate.
 */
package com.jason.traveltaiwan.utility

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.PopupWindow
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.view.NumberPicker

class DistanceWindow : PopupWindow, View.OnClickListener {
    private val delegate: DistanceWindowDelegate
    private val cities: List<City>
    private val distances: List<Int>
    private val leftPicker: NumberPicker?
    private val rightPicker: NumberPicker?

    constructor(context: Context, delegate: DistanceWindowDelegate, cities: List<City>, distances: List<Int>) : super(LayoutInflater.from(context).inflate(R.layout.popup_distance, null), WRAP_CONTENT, WRAP_CONTENT, true) {
        this.delegate = delegate
        this.cities = cities
        this.distances = distances
        leftPicker = contentView.findViewById(R.id.leftPicker)
        rightPicker = contentView.findViewById(R.id.rightPicker)

        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, context.resources.displayMetrics).toInt()
        contentView.setOnClickListener(this)
        contentView.findViewById<Button>(R.id.buttonSubmit).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.buttonCancel).setOnClickListener(this)

        leftPicker?.apply {
            maxValue = cities.size-1
            displayedValues = cities.map {
                it.name
            }.toTypedArray()
            wrapSelectorWheel = false
            setOnValueChangedListener { picker, oldVal, newVal ->
                rightPicker?.apply {
                    // Resetting to 0 first keeps the index inside the new list. For example, if
                    // the right wheel is at 5 and the new city has 3 counties, index 5 would be
                    // out of range.
                    value = 0
                    // Index 0 is read as distance mode, so the counties of cities[0] are never
                    // shown.
                    if (leftPicker.value == 0) {
                        maxValue = distances.size - 1
                        displayedValues = distances.map {
                            "${it}Km"
                        }.toTypedArray()
                    } else {
                        cities[leftPicker.value].let {
                            maxValue = it.counties.size - 1
                            displayedValues = it.counties.map { county ->
                                county.name
                            }.toTypedArray()
                        }
                    }
                }
            }
        }
        // The starting contents match distance mode, which is the mode used when the left index is
        // 0.
        rightPicker?.apply {
            maxValue = distances.size-1
            displayedValues = distances.map {
                "${it}Km"
            }.toTypedArray()
            wrapSelectorWheel = false
        }

        animationStyle = android.R.style.Animation_Dialog
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.buttonSubmit -> {
                // This repeats the listener's rule: the right index points into distances in
                // distance mode and into the selected city's counties otherwise.
                if (leftPicker!!.value == 0) {
                    delegate.distanceDidSelect(distances[rightPicker!!.value])
                } else {
                    delegate.distanceDidSelect(Pair(cities[leftPicker.value], cities[leftPicker.value].counties[rightPicker!!.value]))
                }
            }
        }
        dismiss()
    }

    /**
     * The overload that is called tells the delegate which mode was active at submit.
     */
    interface DistanceWindowDelegate {
        fun distanceDidSelect(distance: Int)
        fun distanceDidSelect(locationPair: Pair<City, County>)
    }
}
