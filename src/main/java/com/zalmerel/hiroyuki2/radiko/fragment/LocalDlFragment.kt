/*
 * Lists downloaded programs, the PrgData rows whose dlStatus is 100, from the default Realm in a
 * RecyclerView through LocalRvAdapter, sorted by the mode PlayBack has stored. The Realm opens in
 * onCreate and closes in onDestroy. RxBus subscriptions and the PlayBack listener are added in
 * onResume and released in onPause, and most events just redraw the list. Storage permission for a
 * download is asked through Dexter, and a denial opens a dialog whose result comes back through
 * onActivityResult with code 17 and asks again.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.adapter.LocalRvAdapter
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusSortMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusTime
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import io.reactivex.functions.Consumer
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import me.everything.android.ui.overscroll.IOverScrollDecor
import me.everything.android.ui.overscroll.IOverScrollUpdateListener

class LocalDlFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener, RvBtnToServiceBridge.IRvBtnToServiceBridgeForFragment, OrderedRealmCollectionChangeListener<RealmResults<PrgData>>, IOverScrollUpdateListener {

    /**
     * Sorted query result with this fragment's change listener attached; the adapter starts from
     * it but may later hold a re-sorted copy.
     */
    lateinit var results: RealmResults<PrgData>

    private lateinit var rvAdapter: LocalRvAdapter

    private var realm: Realm? = null
    private var playBack: PlayBack? = null

    private var permissionListener: PermissionListener? = null

    /**
     * Records whether the most recent over-scroll offset was negative.
     */
    var overScrollUp: Boolean = false
        private set

    /**
     * Read in onAttach and used by applyBottomPadding when a player is shown.
     */
    private var rvPadding: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // queryDownloaded needs this instance, and onDestroy closes it.
        realm = Realm.getDefaultInstance()

        val queryResults = queryDownloaded()
        // context!! holds here because onAttach always runs before onCreate.
        results = Util.sortResults(queryResults, PlayBack(context!!).getSortMode())

        // onDetach removes this listener only while the Realm is still open.
        results.addChangeListener(this)
        rvAdapter = LocalRvAdapter(this, results)
        // Stable ids let RecyclerView match rows by id across the many notifyDataSetChanged calls
        // in this class.
        rvAdapter.setHasStableIds(true)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rv_fragment, container, false)
    }

    override fun onResume() {
        // Re-applies the sort on every resume, taking the same path as channel 31 events, so a
        // mode changed while paused takes effect.
        applySortMode(SimplePresenter(context).getSortModeEvent())

        // Each subscription is keyed by this fragment, so the single RxBus.unsubscribe(this) in
        // onPause drops all four.
        RxBus.subscribe(3, this, Consumer { onPrgStIds(it) })
        RxBus.subscribe(10, this, Consumer { onTime(it) })
        RxBus.subscribe(25, this, Consumer { onError(it) })
        RxBus.subscribe(31, this, Consumer { applySortMode(it) })

        // playBack is set in onAttach and cleared in onDetach, so it is non-null between those
        // callbacks.
        playBack!!.registerListener(this)

        // Redraws in case data changed while the fragment was paused.
        rvAdapter.notifyDataSetChanged()

        super.onResume()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        playBack = PlayBack(context)
        rvPadding = context.resources.getDimensionPixelSize(R.dimen.dimen_size6x)
    }

    override fun onDetach() {
        super.onDetach()
        playBack = null
        // onDestroy has closed the Realm already, which drops its listeners.
        if (!realm!!.isClosed) results.removeChangeListener(this)
    }

    override fun onPause() {
        RxBus.unsubscribe(this)
        playBack!!.release()
        super.onPause()
    }

    override fun onDestroy() {
        permissionListener = null
        // realm!! assumes onCreate has run and opened the Realm.
        if (!realm!!.isClosed) realm!!.close()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The adapter writes its own state into the same bundle that onViewStateRestored passes
        // back to it.
        rvAdapter.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            rvAdapter.restoreState(savedInstanceState)
        }
    }

    private fun setupRecyclerView(): RecyclerView {

        val rv = requireView().findViewById<RecyclerView>(R.id.rv)

        // Skips setup when the RecyclerView already has an adapter, so the layout manager and
        // adapter are not attached twice.
        if (rv.adapter == null) {
            rv.layoutManager = LinearLayoutManager(rv.context)
            (rv.itemAnimator as? DefaultItemAnimator)?.setSupportsChangeAnimations(false)
            rv.adapter = rvAdapter
        }
        return rv
    }

    //For playBack
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Only the PREF_FILE_PLAYBACK_GSON key triggers a redraw, and changes to any other key are
        // ignored.
        when (key) {
            "PREF_FILE_PLAYBACK_GSON" -> rvAdapter.notifyDataSetChanged()
        }
    }

    //For Realm
    override fun onChange(prgData: RealmResults<PrgData>, changeSet: OrderedCollectionChangeSet) {
        // The options menu is refreshed only when one change set holds both deletions and
        // insertions; pure inserts or pure deletions do nothing.
        if (changeSet.deletions.isNotEmpty()) {
            if (changeSet.insertions.isNotEmpty() && activity != null) {
                activity!!.invalidateOptionsMenu()
            }
        }
    }


    //**********
    // RxBus
    //**********

    fun requestSortMode(sortMode: Int) {

        // With an empty list no sort request is posted.
        if (rvAdapter.getResults().isEmpty()) return

        RxBus.post(11,
                RxBusSortMode(sortMode))
    }

    private fun applySortMode(o: Any) {
        // The mode carried by the event is passed through resolveSortMode before it is saved and
        // applied.
        val oldSortMode = (o as RxBusSortMode).getSortMode()

        val newSortMode = PlayBack(context!!).resolveSortMode(oldSortMode)
        PlayBack(context!!).saveSortMode(newSortMode)

        // Re-sorts the adapter's current results; the results field keeps the order it got in
        // onCreate.
        rvAdapter.setResults(Util.sortResults(rvAdapter.getResults(), newSortMode))
        rvAdapter.notifyDataSetChanged()
    }

    private fun onPrgStIds(o: Any) {
        // Both the program and the time events end in refreshList, which ignores its id and
        // redraws every row.
        refreshList((o as RxBusPrgStIds).prgId)
    }

    private fun onTime(o: Any) {
        refreshList((o as RxBusTime).getTime())
    }


    override fun onOverScrollUpdate(iOverScrollDecor: IOverScrollDecor, state: Int, v: Float) {
        // An offset of -12.5 sets the flag, while 0 or any positive offset clears it.
        overScrollUp = v < 0
    }

    //**********
    // Listener
    //**********

    private fun refreshList(id: Long) {
        rvAdapter.notifyDataSetChanged()
    }

    private fun onError(o: Any) {
        val errCode = (o as RxBusError).errCode
        // Code 1 redraws and shows a storage error toast, code 3 only redraws, and any other code
        // is ignored.
        when (errCode) {
            1 -> {
                rvAdapter.notifyDataSetChanged()

                //Display a toast
                val ma = activity as MainActivity?
                ma?.showToast(R.string.error_storage, Toast.LENGTH_SHORT)
            }
            3 -> rvAdapter.notifyDataSetChanged()
        }
    }

    override fun updateStation(stationId: String, time: Long) {
        // The station id and time are not used; every row is redrawn.
        rvAdapter.notifyDataSetChanged()

        val ma = activity as MainActivity?
        ma?.showToast(R.string.toast_restore_dl, Toast.LENGTH_LONG)
    }

    //**********
    // Permission
    //**********

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Code 17 is the request code set on the PermissionDialogFragment in onPermissionDenied,
        // so that dialog's result leads back into askPermission.
        if (resultCode == Activity.RESULT_OK && requestCode == 17) {
            // A RESULT_OK with code 17 must carry a PrgData under "PRG_DATA"; a null intent throws
            // here.
            val prgDataCloned = data!!.getSerializableExtra("PRG_DATA")
            askPermission(prgDataCloned as PrgData)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //*****
    // Util
    //*****

    fun getRealm(): Realm? {
        Util.ensureRealm(realm)
        return realm
    }

    private fun queryDownloaded(): RealmResults<PrgData> {

        Util.ensureRealm(realm)

        // Only rows with dlStatus equal to 100 are listed.
        return realm!!.where(PrgData::class.java)
                .equalTo("dlStatus", 100)
                .findAll()
    }

    fun applyBottomPadding(noPlayer: Boolean) {
        // With no player, the bottom padding becomes 0; otherwise it is the dimen_size6x value.
        val padding = if (noPlayer) 0 else rvPadding

        Util.setBottomPadding(requireView().findViewById(R.id.rv), padding)
    }

    fun askPermission(prgDataCloned: PrgData) {

        // Kept in a field so that onDestroy can drop it.
        permissionListener = object : PermissionListener {

            override fun onPermissionGranted(permissionGrantedResponse: PermissionGrantedResponse) {

                // The callback may fire after the fragment has lost its activity; in that case
                // nothing happens.
                if (activity == null) return

                // A result of -1 lets the download go ahead, and any other value is shown as a
                // string resource in a toast.
                when (val result = Util.getStorageErrorRes()) {
                    -1 -> RvBtnToServiceBridge(this@LocalDlFragment, prgDataCloned)
                            .onDlButtonClick()
                    else -> (activity as MainActivity).showToast(result, Toast.LENGTH_SHORT)
                }
            }

            override fun onPermissionDenied(permissionDeniedResponse: PermissionDeniedResponse) {

                // Without a fragment manager no dialog is shown and the denial is dropped.
                val fm = fragmentManager ?: return

                val dialogFragment = PermissionDialogFragment.newInstance(null, null, prgDataCloned)
                dialogFragment.setTargetFragment(this@LocalDlFragment,
                        17)

                // The dialog is shown under tag "18".
                Util.showDialogOnce(fm, dialogFragment, "18")
            }

            override fun onPermissionRationaleShouldBeShown(permissionRequest: PermissionRequest, permissionToken: PermissionToken) {
                // Continues the request without showing any rationale of its own.
                permissionToken.continuePermissionRequest()
            }
        }

        // Without an activity the permission check never starts and no callback fires.
        if (activity != null) {
            Dexter.withActivity(activity!!)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(permissionListener!!)
                    .withErrorListener { dexterError -> Logger.logThrowable(Throwable(dexterError.toString())) }
                    .check()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The arguments bundle is empty; it is attached so that arguments is non-null.
         */
        fun newInstance(): LocalDlFragment {

            val args = Bundle()

            val fragment = LocalDlFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
