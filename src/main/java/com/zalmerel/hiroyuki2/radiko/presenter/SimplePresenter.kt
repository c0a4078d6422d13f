package com.zalmerel.hiroyuki2.radiko.presenter

import android.content.Context
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusSortMode
import io.realm.Realm

/**
 * Answers the screens' questions about the player, from PlayBack. The context must not be null.
 */
class SimplePresenter(context: Context?) {

    private val playBack = PlayBack(context!!)

    /**
     * True while no program is loaded: there is no mini player, so lists need no bottom padding.
     */
    fun shouldHideBottomPadding(): Boolean = playBack.programId() == -1L

    /**
     * The saved sort mode, as the event the sort-mode subscribers take.
     */
    fun getSortModeEvent(): RxBusSortMode = RxBusSortMode(playBack.getSortMode())

    /**
     * The current program as a download-status event, for refreshing its row.
     */
    fun load(): RxBusPrgStIds = RxBusPrgStIds(currentStationId(), playBack.programId())

    /**
     * Logo of the current program's station.
     */
    fun retrieveLogoUrl(): String = PrgDataWrapper.getLogoUrl(currentStationId())

    // The station of the stored current program, else the live station, else "".
    private fun currentStationId(): String {
        val realm = Realm.getDefaultInstance()
        try {
            return Util.findProgramById(realm, playBack.programId())?.readStationId()
                    ?: playBack.mediaKey() ?: ""
        } finally {
            realm.close()
        }
    }
}
