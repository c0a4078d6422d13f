/*
 * Base type for list rows, with a load-more row and a date row holding epoch milliseconds.
 */
package com.zalmerel.hiroyuki2.radiko.data

import java.util.Calendar

open class RvItemData {

    inner class RvItemLoadMore : RvItemData()

    inner class RvItemDate(cal: Calendar) : RvItemData() {
        var timeMillis: Long = cal.timeInMillis
    }
}
