/*
 * Lists stations by name and logo, each with a check box, and tracks which ones are ticked in an
 * in-memory set seeded from the "station_fav" string set in the "radiko_conf" preferences. Binding
 * reads that set to tick each box. User changes come back through onCheckedChanged, which adds or
 * removes the station id stored in the box's tag, and tapping a whole row toggles its box. The set
 * is exposed as favStationIds and is not written back to preferences here.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.refactor.library.SmoothCheckBox
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.squareup.picasso.Picasso
import java.util.TreeSet

class FavStRvAdapter(context: Context, private val stationIdList: ArrayList<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), SmoothCheckBox.OnCheckedChangeListener {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the ticked station ids in a TreeSet, so ids stay sorted and a duplicate id is stored
     * once.
     */
    val favStationIds: MutableSet<String>
    private val util: Util = Util()

    init {
        val sharedPreference = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        // Copies the stored set instead of keeping the returned one, because onCheckedChanged
        // mutates this set and the set handed out by SharedPreferences must not be edited in
        // place.
        favStationIds = TreeSet(sharedPreference.getStringSet("station_fav", TreeSet()))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.fav_station_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val stationId = stationIdList[position]
        if (stationId == null) {
            (holder as ViewHolder).rootView.visibility = View.GONE
            return
        }
        val name = Util.getStationName(stationId)
        val logoUrl = PrgDataWrapper.getLogoUrl(stationId)
        val viewHolder = holder as ViewHolder
        viewHolder.stationName.text = name
        val picasso = Picasso.get()
        // logo size is given by dimension resources
        picasso.load(logoUrl)
                .resizeDimen(2131165344, 2131165342)
                .into(viewHolder.logoImage, util)
        val checked = favStationIds.contains(stationId)
        // The tag carries the station id that onCheckedChanged reads back, so it is set before the
        // listener is attached again.
        viewHolder.checkBox.tag = stationId
        // The listener is detached while the bound value is applied, so only user-driven changes
        // reach onCheckedChanged and the favourite set.
        viewHolder.checkBox.setOnCheckedChangeListener(null)
        viewHolder.checkBox.isChecked = checked
        viewHolder.checkBox.setOnCheckedChangeListener(this)
        viewHolder.rootView.setOnClickListener{ toggleCheckBox(it) }
    }

    /**
     * Uses the row position as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return stationIdList.size
    }

    override fun onCheckedChanged(smoothCheckBox: SmoothCheckBox, isChecked: Boolean) {
        val stationId = smoothCheckBox.tag as String
        if (!isChecked) {
            favStationIds.remove(stationId)
        } else {
            favStationIds.add(stationId)
        }
    }

    private fun toggleCheckBox(rootView: View) {
        val checkBox = rootView.findViewById<SmoothCheckBox>(R.id.scb)
        val checked = checkBox.isChecked
        // Animated toggle; the box's listener then passes the new state to onCheckedChanged, which
        // updates the set.
        checkBox.setChecked(!checked, true)
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val stationName: TextView = itemView.findViewById(R.id.station_tv)
        val logoImage: ImageView = itemView.findViewById(R.id.iv)
        val checkBox: SmoothCheckBox = itemView.findViewById(R.id.scb)
    }

}
