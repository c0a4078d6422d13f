/*
 * Shows a RealmResults list of programs, each row with a SmoothCheckBox, and records the selection
 * in checkedIds by unique id rather than by position. Rows whose item is null or whose
 * downloadStatus is not 100 are hidden but still take a position. A selection can change in two
 * ways: tapping the row calls toggleCheckbox, and tapping the checkbox itself triggers
 * updateSelection, both adding or removing the same id. Because holders are recycled, each bind
 * restores the checkbox from checkedIds.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import cn.refactor.library.SmoothCheckBox

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.data.PrgData

import io.realm.RealmResults

import java.util.TreeSet

/**
 * Lists programs with checkboxes and keeps the unique ids of checked items in checkedIds.
 */
class ShareRvAdapter internal constructor(fragment: Fragment, private val results: RealmResults<PrgData>) :
    RvAdapter(fragment, results) {

    // PrgData ID (UniqueId)
    val checkedIds: TreeSet<Long> = TreeSet()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // inflater comes from RvAdapter.
        val view = inflater.inflate(R.layout.item_rv_share, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val vh = viewHolder as ViewHolder
        // Positions index results directly, so hidden rows still count toward the position.
        val item = results[position]
        if (item != null) {
            // Only completed downloads are shown
            if (item.downloadStatus != 100) {
                vh.itemRoot.visibility = View.GONE
                return
            }
            vh.itemRoot.visibility = View.VISIBLE
            bindTitle(item, vh.title)
            loadThumbnail(vh.thumbnail, item.readImageUrl())
            bindTime(vh.date, item)
            vh.itemRoot.setOnClickListener { view -> toggleCheckbox(view, item.readUniqueId()) }
            vh.checkBox.tag = results[position]!!.readUniqueId()
            val isChecked = checkedIds.contains(item.readUniqueId())
            // The old listener is removed first; otherwise restoring the state on a recycled
            // holder would fire the previous item's listener and change checkedIds for the wrong
            // id.
            vh.checkBox.setOnCheckedChangeListener(null)
            vh.checkBox.setChecked(isChecked, false)
            // The new listener is tied to this item's id.
            vh.checkBox.setOnCheckedChangeListener { checkBox, isChecked -> updateSelection(checkBox, item.readUniqueId()) }
        } else {
            vh.itemRoot.visibility = View.GONE
        }
    }

    /**
     * Update the selection in the Adapter
     */
    private fun updateSelection(view: View?, id: Long) {
        // Reads the state after the change, so the set follows what the box shows.
        if ((view as SmoothCheckBox).isChecked) {
            checkedIds.add(id)
        } else {
            checkedIds.remove(id)
        }
    }

    /**
     * If the checkbox listener also fires here, the repeated add or remove is harmless because
     * checkedIds is a set.
     */
    private fun toggleCheckbox(view: View, id: Long) {
        // The row root is the clicked view, so the checkbox is looked up inside it.
        val checkbox = view.findViewById<SmoothCheckBox>(R.id.checkbox)
        checkbox.setChecked(!checkbox.isChecked, true)
        if (checkbox.isChecked) {
            checkedIds.add(id)
        } else {
            checkedIds.remove(id)
        }
    }


    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val date: TextView
        val thumbnail: ImageView
        val title: TextView
        val checkBox: SmoothCheckBox
        val itemRoot: LinearLayout

        init {
            this.date = v.findViewById(R.id.time)
            this.thumbnail = v.findViewById(R.id.iv)
            this.title = v.findViewById(R.id.title)
            this.checkBox = v.findViewById(R.id.checkbox)
            this.itemRoot = v.findViewById(R.id.item_root)
        }
    }
}
