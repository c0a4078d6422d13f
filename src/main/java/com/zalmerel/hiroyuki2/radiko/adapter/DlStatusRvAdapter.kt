package com.zalmerel.hiroyuki2.radiko.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.daimajia.numberprogressbar.NumberProgressBar

import io.realm.RealmResults

/**
 * The download queue (DlStatusFragment): queued, running and failed downloads. The row button goes
 * through RvBtnToServiceBridge, which cancels a running download and requests a failed (-10) one
 * again; a tap on the row opens the detail screen.
 */
class DlStatusRvAdapter(fragment: DlStatusFragment, private val results: RealmResults<PrgData>) :
        RvAdapter(fragment, results) {

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = ViewHolder(inflater.inflate(R.layout.rv_item_dl_status, parent, false))
        // The handlers find their row through the position tag written on every bind.
        holder.itemRoot.setOnClickListener { v -> openDetail(v, results) }
        holder.cancelBtn.setOnClickListener { v -> onButtonClick(v) }
        return holder
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val holder = h as ViewHolder
        val data = results[position] ?: return
        holder.itemRoot.tag = Util.rvPosKey(position)
        holder.cancelBtn.tag = Util.rvPosKey(position)
        bindTitle(data, holder.titleTv)
        bindTime(holder.timeTv, data)
        loadThumbnail(holder.thumbIv, data.readImageUrl())
        Util.setTextOrHide(holder.statusTv, data.extraInfo)
        // a failed download (-10) has no step to show
        holder.progressBar.progress = if (data.downloadStatus == -10) 0 else data.progressPercent.toInt()
        holder.cancelBtn.setImageResource(
                if (data.downloadStatus == -10) android.R.drawable.ic_menu_rotate
                else android.R.drawable.ic_menu_close_clear_cancel)
    }

    private fun onButtonClick(view: View) {
        val data = results[Util.parseRvPosIndex(view.tag as String)] ?: return
        if (fragment.activity != null) {
            RvBtnToServiceBridge(fragment, data).onDlButtonClick()
        }
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemRoot: View = v.findViewById(R.id.item_root)
        val thumbIv: ImageView = v.findViewById(R.id.iv)
        val titleTv: TextView = v.findViewById(R.id.title)
        val timeTv: TextView = v.findViewById(R.id.time)
        val statusTv: TextView = v.findViewById(R.id.dl_status_tv)
        val progressBar: NumberProgressBar = v.findViewById(R.id.progress)
        val cancelBtn: ImageButton = v.findViewById(R.id.btn_cancel)
    }
}
