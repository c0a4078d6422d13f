/*
 * Turns bus requests into download chains. startDownload resolves the program, resets its download
 * status, percent and extra info in Realm, and posts bus 3 for that row. It may then put
 * MainService in the foreground, and finally registers and starts an HttpChain under the program's
 * unique id. cancelDownload asks a registered chain to cancel, or marks the stored row cancelled
 * itself. service.httpChains is the shared state: its key check stops duplicates, and its
 * emptiness decides the foreground step.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds

/**
 * MainService's download requests: bus 0 starts an HttpChain, bus 1 cancels one. The chains are
 * kept in MainService.httpChains by program id until they end.
 */
class HttpChainWrapper(private val service: MainService) {

    private val ntfOperator = NotificationOperator(service)

    /** obj: the program as PrgDataAsNonRealm (the download button), or RxBusPrgStIds of a stored program. */
    fun startDownload(obj: Any) {
        Logger.log(TAG, "startDownload", obj)
        // Any other object type gives null and ends in the recorded throwable below. A stored
        // program is used through its copy(), not the found object.
        val prgData = when (obj) {
            is PrgDataAsNonRealm -> PrgData(obj)
            is RxBusPrgStIds -> Util.findProgramById(service.realm, obj.prgId)?.copy()
            else -> null
        }
        if (prgData == null) {
            Logger.recordThrowable(Throwable("startDownload: no program for $obj"))
            return
        }
        val prgId = prgData.readUniqueId()
        // A program that is already downloading is not started twice.
        if (service.httpChains.containsKey(prgId)) return

        // These fields are written only after the duplicate check, so a running download's row is
        // never reset. The row is stored before bus 3 goes out, so listeners that reread it see
        // the new values.
        prgData.setDownloadStatus(0)
        prgData.setDownloadPercent(0f)
        prgData.setExtraInfo("待機中")
        service.realm.executeTransaction { it.insertOrUpdate(prgData) }
        RxBus.post(3, RxBusPrgStIds(prgData.readStationId(), prgId))

        // The first chain puts the service in the foreground unless playback already did.
        // MainService leaves the foreground only while httpChains is empty.
        if (service.httpChains.isEmpty && !service.player.playWhenReady) {
            val ntf = ntfOperator.buildDownloadProgress(prgData).build()
            // The same id goes to postNotification and startForeground, so the foreground
            // notification is this program's progress notification.
            ntfOperator.postNotification(ntf, PrgData.hashLong(prgId))
            service.startForeground(PrgData.hashLong(prgId), ntf)
        }
        val chain = HttpChain(service, prgData)
        // The chain is registered before start(), so a cancel or a second start request arriving
        // meanwhile finds it.
        service.httpChains.put(prgId, chain)
        chain.start()
    }

    /** obj: RxBusPrgStIds. The chain reports the cancel itself (status -10, bus 5 and 3). */
    fun cancelDownload(obj: Any) {
        Logger.log(TAG, "cancelDownload", obj)
        obj as RxBusPrgStIds
        val chain = service.httpChains[obj.prgId]
        if (chain != null) {
            chain.cancel()
            return
        }
        // No chain runs for it (a row left by a killed process): mark it cancelled here.
        service.realm.executeTransaction { Util.findProgramById(it, obj.prgId)?.setDownloadStatus(-10) }
        RxBus.post(5, obj)
        RxBus.post(3, obj)
    }

    companion object {
        private val TAG = HttpChainWrapper::class.java.simpleName
    }
}
