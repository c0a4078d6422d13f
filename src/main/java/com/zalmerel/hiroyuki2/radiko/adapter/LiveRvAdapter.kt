/*
 * Fills a grid of live programme cards for one area. Each card shows the station logo, programme
 * image, title, performer and a start–end time, and tapping it plays that station. Rows come from
 * the ArrayMap by index through valueAt, so the grid follows the map's own order, and a null value
 * leaves a hidden cell. The cell width arrives as itemWidth from the pager that creates this
 * adapter, and the programme image height is derived from it. A tap reads the station id from the
 * card's tag, starts playback and posts event 18 on RxBus with that id.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusStationId
import com.squareup.picasso.Picasso

class LiveRvAdapter(private val context: Context,
                    private val prgDataMap: ArrayMap<String, PrgData>,
                    private val itemWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val placeholder: ColorDrawable = ColorDrawable(Color.TRANSPARENT)
    private val util: Util = Util()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.live_rv_item, parent, false)
        val lp = itemView.layoutParams
        lp.width = itemWidth
        itemView.layoutParams = lp
        val viewHolder = ViewHolder(itemView)
        val prgImageWLp = viewHolder.prgImageW.layoutParams
        // The image area is 5/8 of the cell width in integer arithmetic, so a 300 px cell gets
        // 1500 / 8 = 187 px.
        prgImageWLp.height = itemWidth * 5 / 8
        viewHolder.prgImageW.layoutParams = prgImageWLp

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val prgData = prgDataMap.valueAt(position)
        // An entry is null when the station had no programme data, and such cells are hidden.
        if (prgData == null) {
            holder.itemView.visibility = View.GONE
            return
        }
        // A recycled holder may have been hidden by the null branch, so visibility is restored on
        // every bind.
        holder.itemView.visibility = View.VISIBLE

        val stationId = prgData.stationId
        val viewHolder = holder as ViewHolder
        // playStation reads the station id back from this tag.
        viewHolder.itemRoot.tag = stationId

        val picasso = Picasso.get()
        // logo size is given by dimension resources
        picasso.load(PrgDataWrapper.getLogoUrl(stationId))
                .resizeDimen(2131165367, 2131165366)
                .placeholder(placeholder)
                .error(placeholder)
                .into(viewHolder.stationLogo, util)
        val imageUrl = prgData.readImageUrl()
        // Without an image URL, loading null still clears whatever a recycled view showed and puts
        // the transparent placeholder in its place.
        imageUrl?.let {
            picasso.load(imageUrl)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(viewHolder.prgImage, util)

        } ?: picasso.load(null as String?).placeholder(placeholder).into(viewHolder.prgImage)
        // content description support.
        val stName = Util.getStationName(stationId)
        val title = prgData.readTitle()
        viewHolder.stationLogo.contentDescription = stName
        viewHolder.prgImage.contentDescription = title
        viewHolder.title.text = title

        // set pfm info
        viewHolder.pfm.text = prgData.readPerformer()

        val startTime = prgData.readStartTimeLocal()
        val endTime = prgData.readEndTimeLocal()
        // The time line is written only when both ends are known; otherwise it is cleared.
        if (startTime != null && endTime != null) {
            val startTimeFormatted = Util.formatHhmm(startTime)
            val endTimeFormatted = Util.formatHhmm(endTime)

            val timeStr = "$startTimeFormatted - $endTimeFormatted"
            viewHolder.time.text = timeStr
        } else {
            viewHolder.time.text = null
        }

        // listeners
        viewHolder.itemRoot.setOnClickListener { v -> playStation(v) }
    }

    /**
     * These ids are position-based and the pager turns on stable ids, so an id stays tied to a
     * slot, not to a station.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return prgDataMap.size
    }

    /**
     * A new PlayBack is built on each tap, and playback starts before the bus event is posted.
     */
    private fun playStation(rootView: View) {
        val stationId = rootView.tag as String
        val playBack = PlayBack(context)
        playBack.play(stationId)
        RxBus.post(18, RxBusStationId(stationId))
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val stationLogo: ImageView = v.findViewById(R.id.station_logo)
        val prgImage: ImageView = v.findViewById(R.id.prg_img)
        val title: TextView = v.findViewById(R.id.title)
        val pfm: TextView = v.findViewById(R.id.pfm)
        val time: TextView = v.findViewById(R.id.time)
        val itemRoot: View = v.findViewById(R.id.item_root)
        val prgImageW: View = v.findViewById(R.id.prg_img_w)
    }
}
