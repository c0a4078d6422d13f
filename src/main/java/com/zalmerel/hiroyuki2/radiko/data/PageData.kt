/*
 * Per-station page state: the station id is fixed at construction, the region id is optional, and
 * release clears the program data, bounce decorator and client references while keeping both ids.
 */
package com.zalmerel.hiroyuki2.radiko.data

import com.zalmerel.hiroyuki2.radiko.worker.SimpleProgramClient

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator

class PageData {

    var prgData: PrgDataWrapper? = null
    var overScrollDecorator: VerticalOverScrollBounceEffectDecorator? = null
    var programClient: SimpleProgramClient? = null
    val stationId: String
    var regionId: String? = null

    /**
     * The region id stays null with this constructor.
     */
    constructor(stationId: String) {
        this.stationId = stationId
    }

    constructor(pair: StIdAndRegionId) {
        this.stationId = pair.stationId
        this.regionId = pair.regionId
    }

    fun release() {
        this.prgData = null
        this.overScrollDecorator = null
        this.programClient = null
    }

}
