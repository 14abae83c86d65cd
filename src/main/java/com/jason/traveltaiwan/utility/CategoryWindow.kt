/*
 * A focusable popup that lets the user pick one category on a wheel and hands the chosen Category
 * to a delegate. The constructor inflates the layout, sets the width to 288dp and fills the wheel
 * with the category names. It routes clicks on the background and on both buttons to onClick.
 * Every click closes the window, but only submit reports a choice.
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
import com.jason.traveltaiwan.model.Category
import com.jason.traveltaiwan.view.NumberPicker

class CategoryWindow : PopupWindow, View.OnClickListener {
    private val delegate: CategoryWindowDelegate
    private val categories: List<Category>
    private val picker: NumberPicker?

    constructor(context: Context, delegate: CategoryWindowDelegate, categories: List<Category>) : super(LayoutInflater.from(context).inflate(R.layout.popup_picker, null), WRAP_CONTENT, WRAP_CONTENT, true) {
        this.delegate = delegate
        this.categories = categories
        picker = contentView.findViewById(R.id.picker)

        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, context.resources.displayMetrics).toInt()
        contentView.setOnClickListener(this)
        contentView.findViewById<Button>(R.id.buttonSubmit).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.buttonCancel).setOnClickListener(this)

        picker?.apply {
            // The wheel values run over the list indices, so three categories give 0 to 2.
            maxValue = categories.size-1
            displayedValues = categories.map {
                it.name
            }.toTypedArray()
            wrapSelectorWheel = false
        }

        animationStyle = android.R.style.Animation_Dialog
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.buttonSubmit -> {
                // The wheel value is used directly as the index into categories.
                delegate.categoryDidSelect(categories[picker!!.value])
            }
        }
        // This runs for every click, including cancel and the background.
        dismiss()
    }

    interface CategoryWindowDelegate {
        fun categoryDidSelect(category: Category)
    }
}
