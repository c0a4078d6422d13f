/*
 * Lists the stored timers from Realm and takes a new or edited timer through a chain of dialogs
 * before saving it. A Realm instance is opened when the view is created, all OnTimerData rows are
 * queried, and a change listener refreshes the adapter; the listener and instance are released
 * when the view is destroyed. Tapping a row copies it into an OnTimerDataNonRealm and opens the
 * time picker, and each dialog reports back through onActivityResult by request code: 23 leads to
 * the date picker, 25 to the station list, and 11 or 15 to saving. Toggling a row's switch flips
 * its enabled flag in an async transaction.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.adapter.TimerRvAdapter
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.zalmerel.hiroyuki2.radiko.dialog.AllStationDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.OnTimerDatePickDialog_
import com.zalmerel.hiroyuki2.radiko.dialog.OnTimerPickerDialog_
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusKey
import com.zalmerel.hiroyuki2.radiko.worker.AreaChecker
import com.trello.rxlifecycle2.components.support.RxFragment
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_on_timer.*
import org.json.JSONException

/**
 * Implements the adapter click, switch, area check and Realm change interfaces, so all of these
 * callbacks come back to this one object.
 */
class OnTimerFragment : RxFragment(), CompoundButton.OnCheckedChangeListener,
    TimerRvAdapter.TimerRvItemOnClickListener,
    AreaChecker.INetWorkUtil,
    RealmChangeListener<RealmResults<OnTimerData>> {

    /**
     * Opened in onViewCreated and closed in onDestroyView; a call outside that window fails on the
     * !! assertions.
     */
    private var realm: Realm? = null
    private var timerResults: RealmResults<OnTimerData>? = null
    /**
     * Starts at -1 until onAreaResult stores a result code.
     */
    private var pendingCode = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_on_timer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()
        ensureAdapter()
    }

    private fun ensureAdapter() {
        // Each setup moves the change listener to new results, and the list is built once per
        // view.
        if (rv.adapter == null) {
            setupRecyclerView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed before the instance is closed, so no change callback reaches a
        // destroyed view.
        timerResults!!.removeChangeListener(this)
        if (!realm!!.isClosed) {
            realm!!.close()
        }
    }

    private fun setupRecyclerView() {
        // If the fragment is detached, nothing is queried and the list stays hidden.
        val context = context ?: return

        // Detaches the listener from the previous results, so repeated setups, such as one per
        // area result, leave a single live listener.
        timerResults?.removeChangeListener(this)
        timerResults = realm!!.where(OnTimerData::class.java).findAll()
        timerResults!!.addChangeListener(this)

        // Stable ids are set before the adapter is attached, since RecyclerView refuses the change
        // once observers are registered.
        val adapter = TimerRvAdapter(context, timerResults!!, this, this).apply {
            setHasStableIds(true)
        }
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        pb.visibility = View.GONE
        rv.visibility = View.VISIBLE
    }

    override fun onAreaResult(resultCode: Int, subResultCode: Int, message: String) {
        pendingCode = resultCode
        setupRecyclerView()
    }

    override fun onAreaError(throwable: Throwable, subErrorCode: Int, message: String) {
        Logger.recordThrowable(throwable)
        context?.let { WrapperActivity.showToast(it, R.string.system_error, Toast.LENGTH_SHORT) }
    }

    /**
     * Any committed write, including the async transactions below, triggers a full list refresh.
     */
    override fun onChange(results: RealmResults<OnTimerData>) {
        rv.adapter?.notifyDataSetChanged()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Each switch's tag must hold its timer key as a String, or this cast throws.
        val key = buttonView.tag as String
        realm!!.executeTransactionAsync(Realm.Transaction {
            // Runs on the background Realm passed in, not the fragment's instance; an unknown key
            // changes nothing, yet the success callback still runs.
            val timer = it.where(OnTimerData::class.java).equalTo("key", key).findFirst()
            timer?.isEnabled = isChecked
        }, Realm.Transaction.OnSuccess {
            RxBus.post(33, RxBusKey(key))
            // Callbacks can arrive after the fragment detaches, so the toast is skipped without a
            // context.
            context?.let {
                WrapperActivity.showToast(it,
                    if (isChecked == true) R.string.on_timer_enabled else R.string.on_timer_disabled, Toast.LENGTH_LONG)
            }
        }, Realm.Transaction.OnError {
            Logger.recordThrowable(it)
            context?.let { WrapperActivity.showToast(it, R.string.system_error, Toast.LENGTH_SHORT) }
        })
    }

    fun showTimerPickerDialog(data: OnTimerDataNonRealm) {
        /**
         * どのfragmentから呼ばれたか識別するためにrequestCodeを使用する。
         */
        val dialog = OnTimerPickerDialog_
            .builder()
            .onTimerData(data)
            .build()
        // Request code 23 makes onActivityResult pass the picker's result on to
        // showDatePickDialog.
        dialog.setTargetFragment(this, 23)

        fragmentManager?.let { Util.showDialogOnce(it, dialog, "23") }
    }

    /**
     * [OnTimerPickerDialog]
     * [OnTimerDatePickDialog]
     * [AllStationDialogFragment]
     * の返り値すべてがこのfragmentに集約される
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every case expects the dialog to return an OnTimerDataNonRealm under "ON_TIMER_DATA"; a
        // null intent or a missing extra throws. A full edit runs: row tap, then picker (23), then
        // date picker (25), then station list (15), then save.
        when (requestCode) {
            11,
            15 -> {
                val obj = data!!.getParcelableExtra<OnTimerDataNonRealm>("ON_TIMER_DATA")!!
                saveOnTimerData(obj)
            }
            23 -> {
                val obj = data!!.getParcelableExtra<OnTimerDataNonRealm>("ON_TIMER_DATA")!!
                showDatePickDialog(obj)
            }
            25 -> {
                val obj = data!!.getParcelableExtra<OnTimerDataNonRealm>("ON_TIMER_DATA")!!
                showStationDialog(obj)
            }
            else ->
                super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showDatePickDialog(data: OnTimerDataNonRealm) {
        val dialog = OnTimerDatePickDialog_
            .builder()
            .onTimerData(data)
            .build()
        // Code 25 sends the chosen date on to the station list.
        dialog.setTargetFragment(this, 25)

        fragmentManager?.let { Util.showDialogOnce(it, dialog, "25") }
    }

    private fun showStationDialog(data: OnTimerDataNonRealm) {
        try {
            // The station list is parsed from JSON again on each call.
            val list = Util.parseJsonAsStIdAndRegionId(requireContext()) as ArrayList<StIdAndRegionId>
            val dialog = AllStationDialogFragment.newInstance(list, false, data)
            // Code 15 sends the final selection to saveOnTimerData; the dialog tag "12" is
            // separate from this code.
            dialog.setTargetFragment(this, 15)

            fragmentManager?.let {
                Util.showDialogOnce(it, dialog, "12")
            }
        } catch (e: IOException) {
            Logger.recordThrowable(e)
            WrapperActivity.showToast(requireActivity(), R.string.system_error, Toast.LENGTH_SHORT)
        } catch (e: JSONException) {
            Logger.recordThrowable(e)
            WrapperActivity.showToast(requireActivity(), R.string.system_error, Toast.LENGTH_SHORT)
        }
    }

    private fun saveOnTimerData(data: OnTimerDataNonRealm) {
        realm!!.executeTransactionAsync(Realm.Transaction {
            // The parcelable copy is turned back into a managed OnTimerData inside the
            // background transaction; an edited timer replaces the row with its key.
            it.insertOrUpdate(OnTimerData(data))
        }, Realm.Transaction.OnSuccess {
            // The same enabled message is shown for both new and edited timers.
            context?.let { WrapperActivity.showToast(it, R.string.on_timer_enabled, Toast.LENGTH_LONG) }
        }, Realm.Transaction.OnError {
            Logger.recordThrowable(it)
            context?.let { WrapperActivity.showToast(it, R.string.system_error, Toast.LENGTH_SHORT) }
        })
    }

    override fun onItemClick(key: String) {
        // Queries on the UI thread's instance; the result is null if the row was deleted after the
        // list was drawn.
        val timer = realm!!.where(OnTimerData::class.java).equalTo("key", key).findFirst()
        if (timer != null) {
            // Copies the managed row into a plain object that can be parceled through the dialog
            // chain.
            showTimerPickerDialog(OnTimerDataNonRealm(timer))
        } else {
            context?.let { WrapperActivity.showToast(it, R.string.system_error, Toast.LENGTH_SHORT) }
        }
    }

    companion object {
        /**
         * Arguments are set to an empty Bundle.
         */
        fun newInstance(): OnTimerFragment {
            val fragment = OnTimerFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }
}
