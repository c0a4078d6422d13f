/*
 * Shows stored program records from a Realm result set as swipeable rows, and shows a single
 * placeholder row instead when the set is empty. Each row is filled from PrgData using the base
 * class helpers for title, thumbnail, time and swipe state, plus this class's progress bar. If
 * PlayBack reports the row's record as playing, the row's buttons give way to a loading indicator.
 * The row root and both buttons are tagged with Util.rvPosKey(position), and each click handler
 * parses that tag back into an index into shownResults, so tags and shownResults must share one
 * ordering. setResults only swaps the reference, so rows change on their next bind.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView

import io.realm.RealmResults

/**
 * Adapter for the local list. When shownResults is empty it shows a single placeholder row
 * rather than an empty list.
 */
class LocalRvAdapter(fragment: LocalDlFragment, results: RealmResults<PrgData>) :
        RvAdapter(fragment, results) {

    /**
     * Every count, view type, binding and click lookup in this class reads this set rather than
     * the base class's collection.
     */
    private var shownResults: RealmResults<PrgData>

    // ViewBinderHelper for SwipeLayout
    private val viewBinderHelper2 = ViewBinderHelper()
    /**
     * Built from the fragment's context and asked on every bind whether this row's record is the
     * one being played.
     */
    private val playBack: PlayBack
    /**
     * Strip colour for rows whose progress has not reached the end; activeColor is used once it
     * has.
     */
    private val defaultColor: Int
    private val activeColor: Int
    private val secondaryColor: Int

    private val hiddenButtonWidth = 0
    /**
     * Pixel width given to both the strip and the secondary layout while the buttons are shown;
     * hiddenButtonWidth (0) collapses them.
     */
    private val buttonWidth: Int
    fun setResults(newResults: RealmResults<PrgData>) {
        shownResults = newResults
    }

    fun getResults(): RealmResults<PrgData> {
        return shownResults
    }

    /**
     * The type depends only on whether the set is empty, never on position: every row is ITEM when
     * there are records, and the lone row is EMPTY otherwise.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!shownResults.isEmpty()) {
            ITEM
        } else {
            EMPTY
        }
    }

    /**
     * Any view type other than ITEM or EMPTY throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> {
                val v1 = inflater.inflate(R.layout.rv_item_local_download, parent, false)
                ButterKnife.bind(this, v1)
                holder = ViewHolder(v1)
            }
            EMPTY -> {
                val v2 = inflater.inflate(R.layout.rv_empty_local_download, parent, false)
                holder = ViewHolderEmpty(v2)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
        return holder
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        if (h is ViewHolderEmpty) {
            bindEmptyHolder(h)
        } else if (h is ViewHolder) {
            bindItemHolder(h, position)
        } else {
            throw IllegalArgumentException()
        }
    }

    /**
     * An empty set still yields one row so the placeholder is shown; for example, 0 records give 1
     * row and 5 records give 5 rows.
     */
    override fun getItemCount(): Int {
        return if (shownResults.isEmpty()) {
            1
        } else shownResults.size
    }

    /**
     * The placeholder gets a fixed id distinct from the 0L the base class returns for a missing
     * record; real rows use the record's unique id.
     */
    override fun getItemId(position: Int): Long {
        return if (shownResults.isEmpty()) {
            Long.MIN_VALUE
        } else super.getItemId(position)
    }

    /**
     * The same localized string serves as the visible text and as the accessibility description of
     * both images.
     */
    private fun bindEmptyHolder(empty: ViewHolderEmpty) {
        val emptyText = empty.emptyText.context.getString(R.string.local_empty)
        empty.emptyCircle.contentDescription = emptyText
        empty.emptyIcon.contentDescription = emptyText
        empty.emptyIcon.setImageResource(R.drawable.ic_cloud_download_white_36px)
        empty.emptyText.text = emptyText
    }

    /**
     * The row is shown only when the record exists, its downloadStatus is 100 and the fragment is
     * attached to a MainActivity; in every other case the swipe layout is set to GONE.
     */
    private fun bindItemHolder(holder: ViewHolder, position: Int) {
        val activity = fragment.activity as MainActivity?
        holder.itemRootView.tag = Util.rvPosKey(position)
        holder.downloadBtn.tag = Util.rvPosKey(position)
        holder.deleteBtn.tag = Util.rvPosKey(position)
        val data: PrgData? = shownResults[position]
        if (data == null) {
            holder.swipeLayout.visibility = View.GONE
        } else if (data.downloadStatus == 100 && activity != null) {
            holder.swipeLayout.visibility = View.VISIBLE

            bindTitle(data, holder.titleTv)
            val thumbnailUrl = data.readImageUrl()
            loadThumbnail(holder.thumbIv, thumbnailUrl)
            bindTime(holder.timeTv, data)
            bindProgress(holder.progressBar, data)

            // switch highlight if DL is completed.
            val highlightColor = if (holder.progressBar.progress >= holder.progressBar.max - 1) {
                activeColor
            } else {
                defaultColor
            }
            holder.extraSeemView.setBackgroundColor(highlightColor)

            // downloadBtn
            if (data.readUniqueId() == playBack.programId() && playBack.isPlaying) {
                holder.downloadBtn.visibility = View.GONE
                holder.downloadBtn.setOnClickListener(null)
                holder.indicatorView.visibility = View.VISIBLE
                holder.deleteBtn.visibility = View.GONE
                holder.deleteBtn.setOnClickListener(null)
                updateButtonWidth(holder, false)
            } else {
                holder.indicatorView.visibility = View.GONE
                holder.downloadBtn.visibility = View.VISIBLE
                // downloadBtn runs playEpisode and deleteBtn runs downloadEpisode, because the
                // handlers go by the layout ids as they stand.
                holder.downloadBtn.setOnClickListener { view: View -> playEpisode(view) }
                holder.deleteBtn.visibility = View.VISIBLE
                holder.deleteBtn.setOnClickListener { view: View -> downloadEpisode(view) }
                updateButtonWidth(holder, true)
            }

            // Swipe open state is keyed by the record's unique id, so it follows the record rather
            // than the recycled view.
            bindSwipeId(holder.swipeLayout, data.readUniqueId())

            // Item root
            holder.itemRootView.setOnClickListener { view: View -> openDetail(view) }

            // fileBtn
            holder.fileBtn.setOnClickListener { view: View -> deleteEntry(view) }
        } else {
            holder.swipeLayout.visibility = View.GONE
        }
    }

    /**
     * Both views always get the same width, so the strip and the button area open and collapse
     * together.
     */
    private fun updateButtonWidth(holder: ViewHolder, shouldOpen: Boolean) {
        val width = if (shouldOpen) {
            buttonWidth
        } else {
            hiddenButtonWidth
        }
        setViewWidth(holder.extraSeemView, width)
        setViewWidth(holder.secondaryLayout, width)
    }

    /**
     * The cast assumes the host is a LocalDlFragment, which the constructor's parameter type
     * ensures. Taps are ignored while the fragment reports overScrollUp.
     */
    private fun openDetail(view: View) {
        // 1. Check overScroll'ed state
        val lFragment = fragment as LocalDlFragment
        if (!lFragment.overScrollUp) {
            // 2. Read pos and get associated Item
            super.openDetail(view, shownResults)
        }
    }

    /**
     * Action depends on downloadStatus: -10 and -1 do nothing. 100 posts an RxBus event with code
     * 4 carrying the unique id, playMode 1 and the station id. Any other status is passed to
     * RvBtnToServiceBridge, but only while the fragment has an activity.
     */
    private fun playEpisode(view: View) {
        val tag = view.tag as String
        val pos = Util.parseRvPosIndex(tag)
        val data: PrgData? = shownResults[pos]
        if (data != null) {
            when (data.downloadStatus) {
                -10, -1 -> {
                }
                100 -> {
                    val m = RxBusPrgIdAndPlayMode(data.readUniqueId())
                    m.playMode = 1
                    m.stationId = data.stationId
                    RxBus.post(4, m)
                }
                else -> {
                    if (fragment.activity != null) {
                        val bridge = RvBtnToServiceBridge(fragment, data)
                        bridge.onDlButtonClick()
                    }
                }
            }
        }
    }

    /**
     * Records without a filePath are ignored. Internal paths go straight to the service bridge;
     * any other path goes to askPermission with data.copy(). If cloning throws, it is only logged
     * and nothing is asked.
     */
    private fun downloadEpisode(view: View) {
        val tag = view.tag as String
        val pos = Util.parseRvPosIndex(tag)
        val data: PrgData? = shownResults[pos]
        if (data != null) {
            val pathString = data.filePath
            if (pathString != null) {
                val isInternal = Util.isInternalPath(view.context, pathString)
                if (isInternal) { // stored in internal storage; no need of permission
                    val bridge = RvBtnToServiceBridge(fragment, data)
                    bridge.onDlButtonClick()
                } else { // ask the fragment for permission first
                    try {
                        val lFragment = fragment as LocalDlFragment

                        lFragment.askPermission(data.copy())
                    } catch (e: CloneNotSupportedException) {
                        Logger.logThrowable(e)
                    }
                }
            }
        }
    }

    /**
     * A null duration only resets progress to 0 and leaves max unchanged. Otherwise "3600" gives
     * max 3600 and order becomes progress. A non-numeric duration throws
     * NumberFormatException.
     */
    private fun bindProgress(bar: ProgressBar, data: PrgData) {
        if (data.readDuration() == null) {
            bar.progress = 0
            return
        }
        val maxStr = data.readDuration()
        bar.max = maxStr!!.toInt()
        bar.progress = data.order
    }

    private fun deleteEntry(view: View) {
    }

    companion object {
        private const val ITEM = 1
        private const val EMPTY = 0
        /**
         * Assigning layoutParams back, rather than only changing the width field, makes the view
         * request a new layout so the width takes effect.
         */
        private fun setViewWidth(view: View, width: Int) {
            val layoutParams = view.layoutParams
            layoutParams.width = width
            view.layoutParams = layoutParams
        }
    }

    /**
     * Colours and button width are read once here; requireContext throws if the fragment is not
     * yet attached.
     */
    init {
        shownResults = results
        viewBinderHelper2.setOpenOnlyOne(true)
        playBack = PlayBack(fragment.requireContext())
        defaultColor = ContextCompat.getColor(fragment.requireContext(), R.color.colorChocoPastel)
        activeColor = ContextCompat.getColor(fragment.requireContext(), R.color.colorRedPastel)
        secondaryColor = ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent)
        buttonWidth = fragment.resources.getDimensionPixelOffset(R.dimen.button_width)
    }

    /**
     * Looks up all row views once when the holder is created, so binding does no view searches.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val timeTv: TextView = v.findViewById(R.id.time)

        val thumbIv: ImageView = v.findViewById(R.id.iv)

        val titleTv: TextView = v.findViewById(R.id.title)

        val downloadBtn: FloatingActionButton = v.findViewById(R.id.btn_dl)

        val progressBar: ProgressBar = v.findViewById(R.id.seem_rv_item)

        val extraSeemView: View = v.findViewById(R.id.extra_seem)

        val swipeLayout: SwipeRevealLayout = v.findViewById(R.id.srl)

        val indicatorView: AVLoadingIndicatorView = v.findViewById(R.id.indicator)

        // buttons
        val secondaryLayout: FrameLayout = v.findViewById(R.id.secondary_fl)

        val fileBtn: FloatingActionButton = v.findViewById(R.id.btn_file)

        val deleteBtn: FloatingActionButton = v.findViewById(R.id.btn_delete)

        // root
        val itemRootView: View = v.findViewById(R.id.item_root)
    }
}
