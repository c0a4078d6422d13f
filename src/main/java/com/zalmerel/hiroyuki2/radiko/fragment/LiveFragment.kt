/*
 * Drives the live tab through a chain of steps: check connectivity, request the area with
 * AreaChecker, request current programs for that area with ProgramClient, and then fill a
 * ViewPager with LiveVpAdapter and tie it to the activity's tab layout. LoadingUiOperator shows
 * loading, error and main-UI states throughout. The two Disposable fields mark which request is in
 * flight, so a repeated startLoading does not start a second chain. Each callback clears its own
 * field. The selected page is saved under "live_region" and restored. RxBus events adjust the
 * bottom padding while a player is or isn't present.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.viewpager.widget.ViewPager
import butterknife.ButterKnife
import butterknife.Unbinder
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.adapter.LiveVpAdapter
import com.zalmerel.hiroyuki2.radiko.adapter.LoadingUiOperator
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.worker.AreaChecker
import com.zalmerel.hiroyuki2.radiko.worker.LiveHttpClient
import com.zalmerel.hiroyuki2.radiko.worker.ProgramClient
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.realm.Realm
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_live.view.*
import org.json.JSONException

/**
 * 説明：ライブタブのフラグメントクラス
 */
class LiveFragment : RxFragment(), ViewPager.OnPageChangeListener, AreaChecker.INetWorkUtil, ProgramClient.IProgramClientSorted {

	/**
	 * Used as the root's bottom padding when a player is shown; it is read from R.dimen.card_size
	 * in onAttach.
	 */
	private var contentPadding: Int = 0
	private var itemSpacing: Int = 0
	private var itemHeight: Int = 0

	private var connectivityManager: ConnectivityManager? = null
	/**
	 * Opened in onCreate and closed in onDestroy, so it is null outside that span.
	 */
	var realm: Realm? = null
		private set
	/**
	 * A non-null, undisposed value means the area request is still running; onAreaResult and
	 * onAreaError reset it to null.
	 */
	private var areaCheckDisposable: Disposable? = null
	private var programDisposable: Disposable? = null

	private var prefs: SharedPreferences? = null

	private var unbinder: Unbinder? = null
	private lateinit var loadingUi: LoadingUiOperator

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		realm = Realm.getDefaultInstance()
	}

	override fun onResume() {
		// The subscription is keyed to this fragment and removed in onPause, so events are only
		// handled while the fragment is resumed.
		RxBus.subscribe(25, this, Consumer<Any> { handleRxEvent(it) })
		// Padding is recomputed on every resume because the player may have appeared or gone while
		// the fragment was paused.
		applyRootPadding(SimplePresenter(context).shouldHideBottomPadding())
		super.onResume()
	}

	override fun onPause() {
		RxBus.unsubscribe(this)
		super.onPause()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		prefs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
		/* コンテントパディングを__dimens__から取得 */
		this.contentPadding = context.resources.getDimensionPixelSize(R.dimen.card_size)
		this.itemSpacing = context.resources.getDimensionPixelOffset(R.dimen.card_spacing)
		this.itemHeight = context.resources.getDimensionPixelOffset(R.dimen.card_height)

		this.connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_live, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		startLoading()
	}

	override fun onDetach() {
		prefs = null
		// Unhooks the activity's tab layout from this fragment's ViewPager so the tabs do not keep
		// driving a pager that is going away.
		val parent = activity as MainActivity?
		if (parent != null) {
			val tabLayout = parent.tabLayout
			tabLayout?.setupWithViewPager(null)
		}
		super.onDetach()
	}

	override fun onDestroyView() {
		// The unbinder is only set once startLoading has run, hence the safe call.
		unbinder?.unbind()
		super.onDestroyView()
	}

	fun startLoading() {
		// Requires an existing view; each call makes a fresh LoadingUiOperator and binds it to the
		// current root.
		this.loadingUi = LoadingUiOperator(requireView().container, requireView().root)
		this.unbinder = ButterKnife.bind(this.loadingUi, requireView().root)
		/* ネットワークチェック */
		if (connectivityManager == null) {
			this.loadingUi.showState(LoadingUiOperator.ERR_OTHER)
			return
		}
		if (!Util.isNetworkConnected(connectivityManager!!)) {
			// State 0 is the one shown when there is no connection; no request is started.
			this.loadingUi.showState(0)
			return
		}
		// If either request is still pending, only the page listener is added and the running
		// chain is left to finish.
		if (this.areaCheckDisposable != null && !this.areaCheckDisposable!!.isDisposed
			|| this.programDisposable != null && !this.programDisposable!!.isDisposed) {
			requireView().vp.addOnPageChangeListener(this)
			return
		}
		loadingUi.showState(LoadingUiOperator.STATE_LOADING)
		// The area check starts with request code 0 and an empty area string, and its result
		// arrives in onAreaResult or onAreaError.
		areaCheckDisposable = AreaChecker(this, requireContext()).requestArea(this, 0, "")
		requireView().vp.addOnPageChangeListener(this)
	}

	override fun onDestroy() {
		if (!realm!!.isClosed) realm!!.close()
		super.onDestroy()
	}

	// INetWorkUtil, エリアの取得結果
	override fun onAreaResult(areaId: Int, statusCode: Int, area: String) {
		// The tag is not used here; areaId picks the program URL and is passed on to the program
		// request unchanged.
		programDisposable = ProgramClient(this, LiveHttpClient.create(areaId)).requestProgramNow(this, 0, areaId)
		areaCheckDisposable = null
	}

	// INetWorkUtil, エリアの取得結果(err)
	override fun onAreaError(e: Throwable, reqCode:Int, area:String) {
		loadingUi.showError(e)
		areaCheckDisposable = null
	}

	// IProgramClientSorted, 地方局の番組の取得結果
	override fun onProgramsReceived(reqCode: Int, prgDataMap: ArrayMap<String, PrgData?>, statusCode: Int) {
		/* 番組情報を取得できなかった局(値がnull)を削除 */
		val iterator = prgDataMap.entries.iterator()
		while (true) {
			if (!iterator.hasNext()) break
			val (_, value) = iterator.next()
			if (value == null) iterator.remove()
		}
		// If the fragment was detached while the request ran, the result is dropped without
		// touching the UI.
		if (context == null || activity == null) return
		// After the loop no value is null, so the map can be treated as having non-null values.
		@Suppress("UNCHECKED_CAST") showLiveRegions(context!!, prgDataMap as ArrayMap<String, PrgData>)
		programDisposable = null
	}

	private fun showLiveRegions(context: Context, programData: ArrayMap<String, PrgData>) {
		// An IOException, a JSONException or a null result all end at the elvis branch, which
		// shows ERR_OTHER and stops before any UI is set up.
		val stationListData = try { Util.parseJsonAsStIdAndRegionId(context) } catch (e: IOException) {
			Logger.logThrowable(e)
			null
		}catch (e: JSONException) {
			Logger.logThrowable(e)
			null
		} ?: run {
			loadingUi.showState(LoadingUiOperator.ERR_OTHER)
			return
		}
		val adapter = LiveVpAdapter(context, programData, stationListData)
		requireView().vp.adapter = adapter
		if (prefs != null) {
			// Restores the last selected region page (default 0) without animation; onPageSelected
			// keeps this value current.
			val currentItem = prefs!!.getInt("live_region", 0)
			requireView().vp.setCurrentItem(currentItem, false)
		}
		val parent = activity as MainActivity? ?: run {
			loadingUi.showState(LoadingUiOperator.ERR_OTHER)
			return
		}
		// Tabs are linked only after the adapter is set, so they take their titles from the filled
		// pager.
		parent.tabLayout.setupWithViewPager(requireView().vp)
		requireView().rv.visibility = View.GONE
		requireView().vp.visibility = View.VISIBLE
		loadingUi.showState(LoadingUiOperator.STATE_MAIN_UI)
		view?.requestLayout()
	}

	/*  IProgramClientSorted, 地方局の番組の取得結果(err)  */
	override fun onProgramError(statusCode: Int, e: Throwable) {
		loadingUi.showError(e)
		programDisposable = null
	}

	// ViewPager.OnPageChangeListener interface method 1/3
	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

	// ViewPager.OnPageChangeListener interface method 2/3
	override fun onPageSelected(position: Int) {
		// Each page change is saved so the next load opens on the same region.
		this.prefs?.let {
			val editor = it.edit()
			editor.putInt("live_region", position)
			editor.apply()
		}
	}

	// ViewPager.OnPageChangeListener interface method 3/3
	override fun onPageScrollStateChanged(state: Int) {}

	private fun handleRxEvent(obj: Any) {
		// Any other object type posted on this subscription throws ClassCastException; error codes
		// 1 and 7 remove the bottom padding.
		val errCode = (obj as RxBusError).errCode
		if (errCode == 1 || errCode == 7) {
			applyRootPadding(true)
		}
	}

	fun applyRootPadding(noPlayer: Boolean) {
		// noPlayer true gives 0; false gives contentPadding.
		val padding = if (noPlayer) 0 else contentPadding
		Util.setBottomPadding(requireView().root, padding)
	}

	/**************** Companions  */

	companion object {

		/**
		 * Arguments are an empty Bundle; this fragment reads nothing from them.
		 */
		fun newInstance() = LiveFragment().apply { arguments = Bundle() }
	}
}
