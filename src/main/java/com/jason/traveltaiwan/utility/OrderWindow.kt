/*
 * Shows a focusable popup, 288dp wide, whose single wheel lists the given orders by name in list
 * order. Submit reports the order at the wheel's position to the delegate, and any click,
 * including cancel or the background, dismisses the popup.
 */
package com.jason.traveltaiwan.utility

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.Order
import com.jason.traveltaiwan.view.NumberPicker

class OrderWindow(context: Context,
                  private val delegate: OrderWindowDelegate,
                  private val orders: List<Order>) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_picker, null), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true), View.OnClickListener {

    private val picker = contentView.findViewById<NumberPicker>(R.id.picker)

    interface OrderWindowDelegate {
        fun orderDidSelect(order: Order)
    }

    init {
        context.resources.apply {
            this@OrderWindow.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, this.displayMetrics).toInt()
        }

        contentView.apply {
            // A click on the background also reaches onClick, which dismisses the popup without
            // reporting because its id is not the submit button.
            this.setOnClickListener(this@OrderWindow)
            findViewById<Button>(R.id.buttonSubmit).setOnClickListener(this@OrderWindow)
            findViewById<Button>(R.id.buttonCancel).setOnClickListener(this@OrderWindow)
        }

        picker?.apply {
            // Wheel positions 0 to size - 1 map one to one onto orders, e.g. 3 orders give 0..2.
            this.maxValue = orders.size - 1
            this.displayedValues = orders.map { it.name }.toTypedArray()

            this.wrapSelectorWheel = false
        }

        this.animationStyle = android.R.style.Animation_Dialog
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.buttonSubmit) {
            // The picker value is used directly as the list index, which works because the wheel
            // shows the orders in list order.
            delegate.orderDidSelect(orders[picker.value])
        }

        this.dismiss()
    }
}
