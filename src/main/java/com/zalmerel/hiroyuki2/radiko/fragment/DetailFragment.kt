/*
 * Shows a swipeable pager of detail pages for one station's programs, starting at a chosen page,
 * and routes the play and download buttons on those pages to the host activity or the event bus.
 * Arguments packed by newInstance are unpacked in onCreate, so the pager built in onViewCreated
 * has its list. onPrimaryItemChanged keeps the inherited prgData and image in step with the
 * visible page. The button handlers act on the current page's program, and updateStation removes a
 * deleted program from the list given to the adapter, then re-runs onPrimaryItemChanged for the
 * page now shown.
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
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.adapter.DetailVpAdapter
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import kotlinx.android.synthetic.main.fragment_detail_vp.*

class DetailFragment : DetailFragmentWrapper(), RvBtnToServiceBridge.IRvBtnToServiceBridgeForFragment, DetailVpAdapter.IDetailVpAdapter {
    companion object {
        /**
         * Stores the arguments under the same keys onCreate reads back; putSerializable needs
         * PrgDataWrapper to be Serializable.
         */
        fun newInstance(prgDataWrapper: PrgDataWrapper, stationId: String, defaultPos: Int): DetailFragment {
            val fragment = DetailFragment()
            val bundle = Bundle().apply {
                putSerializable("prgDataWrapper", prgDataWrapper)
                putString("stationId", stationId)
                putInt("defaultPos", defaultPos)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
    private var pagerAdapter: DetailVpAdapter? = null
    // Set only in onCreate when arguments are present, so a fragment not built through newInstance
    // fails on first access.
    private lateinit var prgDataWrapper: PrgDataWrapper
    private var stationId: String? = null
    private var defaultPos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            prgDataWrapper = getSerializable("prgDataWrapper") as PrgDataWrapper
            stationId = getString("stationId")
            defaultPos = getInt("defaultPos")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail_vp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pagerAdapter = DetailVpAdapter(this, requireContext(), prgDataWrapper)
        vp.adapter = pagerAdapter
        // Passing false jumps straight to defaultPos with no swipe animation.
        vp.setCurrentItem(defaultPos, false)
    }

    override fun onDestroyView() {
        // Releases what the adapter holds before the view goes; onViewCreated builds a new adapter
        // if the view is recreated.
        pagerAdapter?.releaseAll()
        super.onDestroyView()
    }

    // ViewPager
    //------------------------------------------//
    override fun onPrimaryItemChanged(container: ViewGroup, position: Int) {
        Logger.log("position", position)
        // The page position indexes programs directly, so pages and list must stay aligned;
        // updateStation keeps them aligned by removing and notifying together.
        val prgData = prgDataWrapper.programs[position]
        // Prefers the stored record with the same unique id and falls back to the wrapper's own
        // copy when none is found.
        val program = Util.findProgramById(realm, prgData.readUniqueId()) ?: prgData
        super.prgData = program

        // there is no image, show alternate image
        val url = prgData.readImageUrl()
        // The image URL comes from the wrapper's copy, not from the stored record found above.
        if (url == null && activity != null)
            showAlternate()
        loadImage(url)

        (activity as DetailActivity?)?.shouldShowAbm()
    }
    override fun updatePrgStatus(stationId: String, prgUniqueId: Long) {
        val list = prgDataWrapper.programs
        // Returns early when the updated program is on a page other than the current one. With the
        // current page at 2, an update for index 0 returns, and one for index 2 falls through. An
        // id not in the list also falls through. A null pager means the view is gone, so nothing
        // is refreshed.
        for (i in 0 until list.size) {
            vp ?: return
            if (list[i].readUniqueId() == prgUniqueId &&
                vp.currentItem != i) return
        }

        // pass!
        if (activity != null)
            (activity as DetailActivity).shouldShowAbm()
    }
    //------------------------------------------//

    // RecyclerView Item Button clicked, do play/download
    //------------------------------------------//
    override fun onDownloadClick(v: View) {
        val activity = activity as DetailActivity? ?: return

        // is network available
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Util.isNetworkConnected(cm)) {
            // network is unavailable
            activity.showToast(R.string.network_off, Toast.LENGTH_SHORT)
            return
        }

        // state of the ffmpeg download
        when (activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getInt("dl_ffmpeg", 0)) {
            0 -> {
                activity.showToast(R.string.ffmpeg_is_not_bound, Toast.LENGTH_SHORT)
                RxBus.post(24, RxBusObj())
            }
            1 -> {
                activity.showToast(R.string.ffmpeg_is_not_bound, Toast.LENGTH_SHORT)
            }
            2 -> {
                val data = prgDataWrapper.programs[vp.currentItem]
                handlePrgAction(data)
            }
            -1 ->
                Util.showErrorDialog(activity)
        }
    }

    override fun onPlayClick(v: View) {
        val activity = activity as DetailActivity? ?: return
        if (vp == null) return

        // fromFragment holds the simple class name of the fragment that opened the activity, so it
        // is compared against simpleName.
        val source = activity.fromFragment
        val data = prgDataWrapper.programs[vp.currentItem]
        val prgDataAsNonRealm = PrgDataAsNonRealm(data)
        val id = data.readUniqueId()

        // when Fragment is Hosted by LocalDLFragment
        if (source == LocalDlFragment::class.java.simpleName) {
            // Posted on channel 4 with play mode 1 and this fragment's station id.
            val e = RxBusPrgIdAndPlayMode(id)
            e.playMode = 1
            e.stationId = stationId
            RxBus.post(4, e)
        // or TimetableFragment
        } else if (source == TimetableFragment::class.java.simpleName) {
            try {
                // The copy is what gets inserted. The catch below handles the exception copy can
                // throw.
                val clone = data.copy()
                realm!!.executeTransactionAsync({ db ->
                    // if PrgData is not be added realm
                    if (db.where(PrgData::class.java).equalTo("prgId", id).findFirst() == null) db.insertOrUpdate(clone)
                }, {
                    val prgData = realm!!.where(PrgData::class.java).equalTo("prgId", id).findFirst()
                    // Re-queries on this fragment's realm after the insert. A stored record whose
                    // downloadStatus is not 100 goes to the activity as action 1. A missing
                    // record, or one at 100, is posted on channel 4 with play mode 4.
                    if (prgData != null && prgData.downloadStatus != 100)
                        activity.onItemAction(prgDataAsNonRealm, 1)
                    else {
                        val ee = RxBusPrgIdAndPlayMode(id)
                        ee.playMode = 4
                        RxBus.post(4, ee)
                    }
                }, { Logger.recordThrowable(it) })
            } catch (e: CloneNotSupportedException) {
                Logger.recordThrowable(e)
            }
        }
    }
    //------------------------------------------//

    // RecyclerView Item is Removed, change activity's UI to fintish
    //------------------------------------------//
    override fun updateStation(stationId: String, prgUniqueId: Long) {
        super.updateStation(stationId, prgUniqueId)
        if (activity == null) return

        // LocalDlFragment is hosting
        val activity = activity as DetailActivity
        if (activity.fromFragment != LocalDlFragment::class.java.simpleName) return

        // when only one program is left, finish the host activity
        if (prgDataWrapper.programs.size == 1) {
            activity.finish()
            return
        }

        val adapter = (vp ?: return).adapter as DetailVpAdapter? ?: return

        // refresh ViewPager and get onPrimaryItemChanged with current position
        val i = Util.indexOfProgram(prgDataWrapper.programs, prgUniqueId)
        // -1 means the id is not in the list, so nothing was removed and the pager stays as it is.
        if (i == -1) return
        prgDataWrapper.programs.removeAt(i)
        adapter.notifyDataSetChanged()
        // Called directly so that prgData and the image match whichever program now sits at the
        // current index.
        onPrimaryItemChanged(vp, vp.currentItem)
    }
    //------------------------------------------//

    override fun setLoading(isLoading: Boolean) {
        // The bottom padding is 0 while loading and the inherited imageSize otherwise.
        Util.setBottomPadding(vp, if (isLoading) 0 else imageSize)
    }
}
