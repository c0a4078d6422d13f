/*
 * Shows one search result per pager page and lets the user download or play the program behind the
 * current page. When a page becomes primary, it looks up a stored PrgData by that result's start
 * time and station id. Download and play taps use that record directly; with none stored, they
 * fetch the day's program list through SimpleProgramClient and match the start time. While a fetch
 * runs, pendingAction holds the requested action (1 download, 2 play), and taps are dropped until
 * a callback sets it back to -1. Playing a program that is not yet stored first inserts a copy
 * into Realm asynchronously, then hands it to the host activity.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.adapter.DetailVpAdapter
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException
import com.zalmerel.hiroyuki2.radiko.worker.SimpleProgramClient
import kotlinx.android.synthetic.main.fragment_detail_result.*
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

/**
 * 検索結果の詳細を表示するフラグメント
 */
class DetailResultFragment : DetailFragmentWrapper() {

    companion object {

        /**
         * The keys written here must match the ones onCreate reads back, and putSerializable needs
         * the wrapper to be Serializable.
         */
        fun newInstance(dataWrapper: SearchResultDataWrapper, position: Int): DetailResultFragment {
            return DetailResultFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("dataWrapper", dataWrapper)
                    putInt("defaultPos", position)
                }
            }
        }

    }

    /**
     * Gives the eight-digit year, month, day string that fetchProgram passes to
     * SimpleProgramClient as the program-list date.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
    private lateinit var dataWrapper: SearchResultDataWrapper // 検索結果の生データを保持
    /**
     * Set only by fetchProgram to the page being fetched, so it does not follow later swipes.
     */
    private var pagePos = 0
    private var defaultPos:Int = 0
    fun lastFetchPage(): Int {
        return pagePos
    }

    /**
     * -1 means no fetch is pending; 1 or 2 is the action the fetch callback will run once the
     * program is found.
     */
    private var pendingAction = -1
    fun pendingActionType(): Int {
        return pendingAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            dataWrapper = this.getSerializable("dataWrapper") as SearchResultDataWrapper
            // defaultPos is only used by setupPager to pick the first page shown.
            defaultPos = this.getInt("defaultPos")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_detail_result, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupPager()
    }

    private var client: SimpleProgramClient? = null
    override fun onDestroy() {
        client = null
        super.onDestroy()
    }

    private fun setupPager() {
        vp.adapter = DetailVpAdapter(this, requireContext(), dataWrapper)
        // Passing false jumps straight to the tapped result instead of animating across the
        // earlier pages.
        vp.setCurrentItem(defaultPos, false)
    }

    override fun onPrimaryItemChanged(container: ViewGroup, position: Int) {
        Logger.logMessage("pos:"+position)
        val data = dataWrapper.results[position]
        // A null result means the program is not stored yet, which makes the next download or play
        // tap fetch it from the network first.
        prgData = realm!!.where(PrgData::class.java)
                .equalTo("ft", data.formatStartTime())
                .equalTo("stationId", data.stationId)
                .findFirst()
        val imageUrl = data.imageUrl
        // A result without an image URL gets the alternate view, but loadImage is still called
        // with null.
        if (imageUrl == null && activity != null) {
            showAlternate()
        }
        loadImage(imageUrl)
        (activity as DetailActivity?)?.shouldShowAbm()
    }

    override fun updatePrgStatus(stationId: String, uniqueId: Long) {
        val result = dataWrapper.results
        // Each guard returns early unless the pager exists and its current result matches prgData
        // by both start time and station, so status changes for other programs do not touch the
        // action bar.
        if (vp == null) {
            return
        }
        val data = result[vp.currentItem]
        if (prgData == null) {
            return
        }
        if (data.formatStartTime() != prgData!!.readStartTime()) {
            return
        }
        if (data.stationId != prgData!!.readStationId()) {
            return
        }
        if (activity != null) {
            (activity as DetailActivity).shouldShowAbm()
        }
    }

    override fun onDownloadClick(v: View) {
        // Dropping taps while a fetch is pending keeps a second fetch from overwriting
        // pendingAction and pagePos.
        if(pendingAction != -1){
            return
        }
        prgData.also {data ->
            if(data == null){
                // 番組情報を取得に行く
                fetchProgram(1)
            }else{
                // 番組情報からダウンロードに突入
                downloadProgram(data)
            }
        }
    }

    /**
     * 番組情報を取得し、actionが1ならダウンロード、2なら再生に進む
     */
    private fun fetchProgram(action:Int) {
        pendingAction = action
        // Records which page this fetch is for, which lastFetchPage reports.
        pagePos = vp.currentItem
        val data = dataWrapper.results[pagePos]
        val startCalendar = data.startCalendar
        val hour = startCalendar[Calendar.HOUR_OF_DAY]
        val minute = startCalendar[Calendar.MINUTE]
        // Works on a copy, so the add below does not change the result's own startCalendar.
        val startDate: Calendar = Calendar.getInstance().apply {
            time = startCalendar.time
        }
        // Examples: a start at 04:30 or 05:00 uses the previous day's list, while 05:01 uses the
        // same day.
        if (hour < 5 || hour == 5 && minute == 0) {
            // 5時0分までは前日の番組表に含まれる
            startDate.add(Calendar.DATE, -1)
        }
        val ymd = dateFormat.format(startDate.time)
        val callback = object : SimpleProgramClient.ISimpleProgramClient {
            override fun onSuccess(xml: String) {
                try {
                    val programList = SimpleProgramClient.parseProgramXml(xml)!!
                    var prg: PrgData? = null
                    // 時間からデータを取得
                    for (prgDataC in programList.programs) {
                        if (prgDataC.readStartTime()?.run {
                                    this == data.formatStartTime()
                                } == true) {
                            prg = prgDataC
                        }
                    }
                    if (prg == null) {
                        notifyError(IllegalStateException("検索結果がみつからない"))
                        pendingAction = -1
                        return
                    }
                    // Reads the field rather than the action parameter; it still holds 1 or 2 here
                    // because the reset comes after.
                    when(pendingActionType()){
                        1 -> downloadProgram(prg!!)
                        2 -> publishClickedPlay(prg!!)
                    }
                    pendingAction = -1
                } catch (e: ParserConfigurationException) {
                    pendingAction = -1
                    notifyError(e)
                } catch (e: SAXException) {
                    pendingAction = -1
                    notifyError(e)
                } catch (e: IOException) {
                    pendingAction = -1
                    notifyError(e)
                }

            }

            override fun onError(e: Exception?) {
                notifyError(e!!)
                pendingAction = -1
            }
        }
        // The client stays in this field until onDestroy sets it to null.
        client = SimpleProgramClient(this, data.stationId, ymd, callback)
        client!!.requestProgram()
    }

    /**
     * ネットワークとダウンロード方式の設定を確認してから処理する
     */
    private fun downloadProgram(data: PrgData){
        (activity as DetailActivity?)?.run {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Without a network connection, only the toast in the else branch is shown, and it
            // uses the same resource id that notifyError uses for connection errors.
            if (Util.isNetworkConnected(cm)) {
                val pref = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                // Defaults to 0 when unset. -1 shows the error dialog, 0 shows a toast and
                // posts event 24, 1 only shows a toast, and 2 continues with the program. Other
                // values are ignored.
                val downloadWith = pref.getInt("dl_ffmpeg", 0)
                when (downloadWith) {
                    -1 -> Util.showErrorDialog(this)
                    0 -> {
                        showToast(2131820680, Toast.LENGTH_SHORT)
                        RxBus.post(24, RxBusObj())
                    }
                    1 -> {
                        showToast(2131820680, Toast.LENGTH_SHORT)
                    }
                    2 -> handlePrgAction(data)
                    else -> {}
                }
            }else{
                showToast(2131820683, Toast.LENGTH_SHORT)
            }
        }
    }

    private fun notifyError(e: Throwable) {
        // Logs only errors that Util.isTimeoutError did not match. A response code of 0, or a handled
        // error, gets the connection toast; anything else gets the generic one.
        if(!Util.isTimeoutError(e)){
            Logger.logThrowable(e)
        }
        (activity as DetailActivity?)?.apply {
            if((e is HttpChainException && e.code == 0) || Util.isTimeoutError(e)){
                showToast(2131820683, Toast.LENGTH_SHORT)
            }else{
                showToast(2131820687, Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onPlayClick(v: View) {
        // As for download, a tap while a fetch is pending is ignored.
        if(pendingAction != -1){
            return
        }
        prgData.also {
            if(it == null){
                // 番組情報を取得に行く
                fetchProgram(2)
            }else{
                // 番組情報から再生へ
                publishClickedPlay(it)
            }
        }
    }

    private fun publishClickedPlay(prgData: PrgData) {
        val uniqueId = prgData.readUniqueId()
        // A stored record decides between playing at once and handing the program to the host;
        // with none, the program is first saved.
        val stored = Util.findProgramById(realm, uniqueId)
        if (stored == null) {
            // 再生ボタン押下時はデータが存在しなかったらはじめに登録するようにする
            try {
                // The copy is written in an async transaction; on success the host gets a
                // PrgDataAsNonRealm wrapper with action 1, and transaction errors go to
                // showGenericError like the CloneNotSupportedException caught below.
                val clone = prgData.copy()
                realm!!.executeTransactionAsync({ r -> r.insertOrUpdate(clone) }, {
                    if (activity != null) {
                        val host = activity as WrapperActivity?
                        host?.run {
                            this.onItemAction(PrgDataAsNonRealm(prgData), 1)
                        }
                    }
                }) { e -> showGenericError(e) }
            } catch (e: CloneNotSupportedException) {
                showGenericError(e)
            }

        } else {
            // Only status 100 plays directly; any other status goes to the host activity with
            // action 1, the same as a newly inserted program.
            if (stored.downloadStatus == 100) {
                //再生
                sendPlayRequest(uniqueId)
            } else {
                if (activity != null) {
                    val host = activity as WrapperActivity?
                    host?.run {
                        this.onItemAction(PrgDataAsNonRealm(prgData), 1)
                    }
                }

            }
        }
    }

    private fun showGenericError(e: Throwable){
        Logger.logThrowable(e)
        (activity as DetailActivity?)?.apply {
            showToast(2131820687, Toast.LENGTH_SHORT)
        }
    }

    private fun sendPlayRequest(uniqueId: Long) {
        val playObj = RxBusPrgIdAndPlayMode(uniqueId)
        // Sets play mode 4 and posts the request as event 4, keyed by the program's unique id.
        playObj.playMode = 4
        RxBus.post(4, playObj)
    }

    override fun setLoading(r: Boolean) {
        // Loading removes the pager's bottom padding; otherwise the padding is imageSize.
        val t = if(r) 0 else imageSize
        Util.setBottomPadding(vp, t)
    }
}
