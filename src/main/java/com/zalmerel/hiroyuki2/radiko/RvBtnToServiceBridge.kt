/*
 * Handles a press of the download button for one program row. It opens the default Realm when
 * built, looks up the stored download status of the program, and then does one of three things:
 * asks the hosting activity to start a download, deletes a finished download, or posts a stop
 * request on RxBus. The fragment must implement IRvBtnToServiceBridgeForFragment, and its activity
 * may implement IRvBtnToServiceBridgeForActivity. onDlButtonClick closes the Realm on every path,
 * in some cases only inside an async callback, so one instance serves a single click.
 */
package com.zalmerel.hiroyuki2.radiko

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import io.realm.Realm
import java.io.File

class RvBtnToServiceBridge(private val fragment: Fragment,
                           private val prgData: PrgData) {
    // ------------------------------------------------------//
    // field
    // ------------------------------------------------------//
    private val realm: Realm = Realm.getDefaultInstance()

    /**
     * Cast in init, so a fragment that does not implement the interface throws ClassCastException
     * when the bridge is built.
     */
    private val fragmentBridge: IRvBtnToServiceBridgeForFragment

    private val activityBridge: IRvBtnToServiceBridgeForActivity?
    private val playBack: PlayBack

    // ------------------------------------------------------//
    // external method
    // ------------------------------------------------------//

    init {
        //かならずimplementsしているはずなので、キャスト
        this.fragmentBridge = fragment as IRvBtnToServiceBridgeForFragment
        // A null activity gives null here. A non-null activity that does not implement the
        // interface throws instead.
        this.activityBridge = fragment.activity as IRvBtnToServiceBridgeForActivity?
        playBack = PlayBack(fragment.context!!)
    }

    fun onDlButtonClick() {
        // A missing program, or status -1 or -10, leads to the download request; status 100 leads
        // to deletion; any other status leads to the stop request.
        val dbProgram = Util.findProgramById(realm, prgData.readUniqueId())

        if (dbProgram == null
                || dbProgram.downloadStatus == -1
                || dbProgram.downloadStatus == -10) {
            // In LocalDlFragment this case only closes the Realm, so no download is requested from
            // that screen.
            if (fragment is LocalDlFragment) {
                realm.close()
                return
            }

            Logger.log("onClickDlBtn: 広告だすで！")

            if (activityBridge != null) {
                // Passes a detached copy of the program with action 0, and nothing is sent when
                // the activity does not implement the bridge.
                activityBridge.onItemAction(PrgDataAsNonRealm(prgData), 0)
            }
        } else if (dbProgram.downloadStatus == 100) {
            Logger.log("onClickDlBtn: 削除や！")

            //再生対象のプログラムを削除する場合
            if (playBack.programId() == prgData.readUniqueId() && playBack.mode() != 12) {
                if (playBack.isPlaying()) {
                    realm.close()
                    showToast(R.string.failed_to_delete_downloaading_program)
                    return
                }
                playBack.changeMode(12)
            }
            // The id and cache key are copied into locals, because the managed dbProgram belongs
            // to this thread's Realm and cannot be used in the background transaction.
            val prgId = prgData.readUniqueId()
            val cacheKey = dbProgram.readCacheKey()

            realm.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    // Looks the program up again through the transaction's own Realm instance, and
                    // the !! throws, reaching onError, if it is gone.
                    val data = Util.findProgramById(realm, prgId)
                    //ダウンロードステータスを-1に戻す
                    data!!.downloadStatus = -1
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    // Closes the outer Realm that the constructor opened, since the early return
                    // below skips the close at the end of the method.
                    realm.close()
                    fragmentBridge.updateStation(prgData.readStationId(), prgData.readUniqueId())
                    //キャッシュがある時はファイルを削除
                    if (cacheKey != null) {
                        val file = File(cacheKey)
                        // A failed file delete is only reported to Crashlytics, and the user is
                        // not told.
                        if (file.exists() && !file.delete()) {
                            Logger.recordThrowable(Throwable("file.exists() && !file.delete()"))
                        }
                    }
                }//削除成功
            }, object : Realm.Transaction.OnError {
                override fun onError(e: Throwable) {
                    //delete失敗
                    realm.close()
                    Logger.recordThrowable(e)
                    showToast(R.string.error_reading_message)
                }
            })
            // The Realm stays open until the transaction's callback has run, and is closed there.
            return
        } else {
            Logger.log("onClickDlBtn: ダウンロード中止や！")

            //このクラスは直接ダウンロードステータスを更新せず、Rxbusから停止に繋げる
            val prgId = prgData.readUniqueId()
            val stationId = prgData.readStationId()
            // Event id 1 carries the station and program ids.
            RxBus.post(1, RxBusPrgStIds(stationId, prgId))
        }

        realm.close()
    }

    // ------------------------------------------------------//
    // private method
    // ------------------------------------------------------//

    private fun showToast(stringId: Int): FragmentActivity? {
        // Returns the activity that showed the toast, or null when the fragment is detached. The
        // callers ignore this value.
        val activity = fragment.activity

        if (activity != null) {
            WrapperActivity.showToast(activity, stringId, Toast.LENGTH_SHORT)

            return activity
        }

        return null
    }

    // ------------------------------------------------------//
    // classes
    // ------------------------------------------------------//

    interface IRvBtnToServiceBridgeForFragment {
        // ------------------------------------------------------//
        // external method
        // ------------------------------------------------------//

        fun updateStation(stationId: String, uniqueId: Long)
    }

    /**
     * Implemented by the hosting activity, which receives the download request from
     * onDlButtonClick.
     */
    interface IRvBtnToServiceBridgeForActivity {
        // ------------------------------------------------------//
        // external method
        // ------------------------------------------------------//

        fun onItemAction(prgDataAsNonRealm: PrgDataAsNonRealm, action: Int)
    }

}
