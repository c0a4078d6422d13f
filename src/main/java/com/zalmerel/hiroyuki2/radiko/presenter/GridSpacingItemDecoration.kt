/*
 * Spaces grid cells evenly by deriving each item's column from its adapter position, so inner gaps
 * match the edge spacing.
 */
package com.zalmerel.hiroyuki2.radiko.presenter

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(private val spanCount: Int,
                                private val spacing: Int,
                                private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val position = parent.getChildAdapterPosition(view)

        val column = position % spanCount

        if (includeEdge) {
            // With spanCount 3 and spacing 30 the columns get left/right 30/10, 20/20 and 10/30,
            // so every gap and both edges are 30.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount

            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // Without edges the same grid gets 0/20, 10/10 and 20/0: inner gaps of 30, none at the
            // sides, and top spacing only from the second row.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount

            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
