package com.jason.traveltaiwan.view

import android.content.Context
import android.util.AttributeSet

/**
 * The popup windows change maxValue first and displayedValues right after. A stock NumberPicker
 * reads the old displayed values for the new range at once, which goes out of bounds when the new
 * range is longer, so the old values are dropped first in that case.
 */
class NumberPicker(context: Context, attrs: AttributeSet?) : android.widget.NumberPicker(context, attrs) {

    override fun setMaxValue(maxValue: Int) {
        displayedValues?.let {
            if (maxValue - minValue + 1 > it.size) {
                displayedValues = null
            }
        }
        super.setMaxValue(maxValue)
    }
}
