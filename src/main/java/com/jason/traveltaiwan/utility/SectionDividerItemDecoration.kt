/*
 * Draws dividers over the visible RecyclerView rows, reusing one Drawable by resetting its bounds
 * before each draw. The first row also gets a full-width line at its top. Below each row, the line
 * is inset by leftPadding and rightPadding only when that row and the next are both not of
 * headerType. Below a header, above a header and below the last drawn row, it runs from x = 0 to
 * the parent's width less its right padding.
 */
package com.jason.traveltaiwan.utility

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

class SectionDividerItemDecoration(private val divider: Drawable,
                                   private val leftPadding: Int,
                                   private val rightPadding: Int,
                                   private val headerType: Int) : RecyclerView.ItemDecoration() {

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        val left: Int = parent.paddingLeft + leftPadding
        val right: Int = parent.width - parent.paddingRight - rightPadding

        val childCount: Int = parent.childCount
        // Draws the smaller of the attached child count and state.itemCount.
        val itemCount: Int = if (childCount > state.itemCount) state.itemCount else childCount

        for (i in 0 until itemCount) {
            val child: View = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // Each divider starts just below the row's bottom margin and is as tall as the
            // drawable.
            val top: Int = child.bottom + params.bottomMargin
            val bottom: Int = top + divider.intrinsicHeight

            if (i == 0) {
                divider.setBounds(0, child.top + params.topMargin, parent.width - parent.paddingRight, child.top + params.topMargin + divider.intrinsicHeight)
                divider.draw(c)
            }

            // Inset dividers between ordinary rows; full-width dividers around headers and after the last row
            if (i == itemCount - 1) {
                divider.setBounds(0, top, parent.width - parent.paddingRight, bottom)
            } else if (parent.getChildViewHolder(child).itemViewType != headerType) {
                if (i + 1 >= itemCount) {
                    divider.setBounds(left, top, right, bottom)
                } else if ((parent.getChildViewHolder(parent.getChildAt(i + 1))).itemViewType != headerType) {
                    // For example, a parent 1080 px wide with no padding, leftPadding 48 and
                    // rightPadding 0 gives an inset line from 48 to 1080.
                    divider.setBounds(left, top, right, bottom)
                } else {
                    divider.setBounds(0, top, parent.width - parent.paddingRight, bottom)
                }
            } else {
                divider.setBounds(0, top, parent.width - parent.paddingRight, bottom)
            }

            divider.draw(c)
        }
    }
}
