/*
 * Lists PrgData records whose dlStatus is neither 100 nor -1 in a RecyclerView, newest
 * registeredDate first. The fragment opens its own Realm in onCreate and closes it in onDestroy,
 * and the query results and adapter built in onCreate depend on that instance staying open.
 * Between onResume and onPause it subscribes to RxBus events 3 and 25 to refresh the adapter. The
 * adapter's state is saved to and restored from the instance-state bundle.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.adapter.DlStatusRvAdapter
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import io.reactivex.functions.Consumer
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_dl_status.*

/**
 * DL中の項目を表示するフラグメント
 */
class DlStatusFragment : Fragment(), RvBtnToServiceBridge.IRvBtnToServiceBridgeForFragment {

    companion object {

        fun newInstance(): DlStatusFragment {
            return DlStatusFragment().apply {
                arguments = Bundle()
            }
        }

    }

    private var realm: Realm? = null
    private lateinit var results: RealmResults<PrgData>
    private lateinit var rvAdapter: DlStatusRvAdapter
    // Pixel size read from resources in onAttach, used as the list's bottom padding when a player
    // is shown.
    private var itemSpacing = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        // The query runs once here; the list is refreshed later through rvAdapter.refresh rather
        // than by querying again.
        results = getRealm()!!.where(PrgData::class.java)
                .notEqualTo("dlStatus", 100)
                .notEqualTo("dlStatus", -1).findAll().sort("registeredDate", Sort.DESCENDING)
        rvAdapter = DlStatusRvAdapter(this, results)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dl_status, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val resources = context.resources
        itemSpacing = resources.getDimensionPixelSize(R.dimen.margin_for_recyclerview)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onResume() {
        // Refreshes right away because no subscription exists while paused, so events posted then
        // are missed; refreshList ignores the value passed to it.
        refreshList(SimplePresenter(context).load())
        RxBus.subscribe(3, this, Consumer { o -> refreshList(o) })
        RxBus.subscribe(25, this, Consumer { o -> refreshOnError(o) })
        super.onResume()
    }

    override fun onPause() {
        RxBus.unsubscribe(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Closes the instance only if it is still open, so it is not closed twice.
        if (!realm!!.isClosed) realm!!.close()
        super.onDestroy()
    }

    private fun setupRecyclerView() {
        // Stable ids have to be turned on before the adapter is attached below, since RecyclerView
        // rejects the change once the adapter has observers.
        rvAdapter.setHasStableIds(true)
        rv.layoutManager = LinearLayoutManager(context)
        val itemAnimator = rv.itemAnimator as DefaultItemAnimator?
        itemAnimator?.apply {
            // Turning off change animations stops changed rows from cross-fading on every refresh.
            supportsChangeAnimations = false
        }
        rv.adapter = rvAdapter
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        rvAdapter.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            rvAdapter.restoreState(savedInstanceState)
        }
    }

    // adapterの一覧を更新
    private fun refreshList(o: Any) {
        rvAdapter.refresh()
    }


    // 実行エラーの時は一覧を更新
    private fun refreshOnError(o: Any) {
        val error = o as RxBusError
        // Only error code 1 refreshes the list; any other code is ignored.
        if (error.errCode == 1) {
            rvAdapter.refresh()
        }
    }

    // Left empty, so station updates from the bridge have no effect on this list.
    override fun updateStation(stationId: String, uniqueId: Long) {
    }

    fun applyBottomPadding(noPlayer:Boolean){
        // Bottom padding is 0 with no player and itemSpacing otherwise. itemSpacing stays 0 until
        // onAttach has run.
        val t = if(noPlayer) 0 else itemSpacing
        Util.setBottomPadding(rv, t)
    }

    fun getRealm(): Realm? {
        // Util.ensureRealm is given the field before it is returned; the returned instance is the
        // field itself.
        Util.ensureRealm(realm)
        return realm
    }
}
