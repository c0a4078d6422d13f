/*
 * Builds the station picker's pages from one list of station and region id pairs. The favourites
 * page filters that list by the saved favourite set, and each area page filters it by region id.
 * instantiateItem inflates a page, sets a two-column grid and fills it through populatePage, which
 * can run again on an existing page to redraw it. Station taps go to the listener.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.squareup.picasso.Picasso

/**
 * Pages of the station dialog (AllStationDialogFragment): page 0 holds the favourite stations
 * ("station_fav"), then one page per area in Util.getAreaKeys() order. Each page is tagged with
 * its position. When editable, page 0 has a button that opens the favourites editor.
 */
class AllStationVpAdapter(private val context: Context,
                          private val listener: OnClickStItemListener,
                          private val stationPairList: ArrayList<StIdAndRegionId>,
                          private val editable: Boolean) : PagerAdapter() {

    interface OnClickStItemListener {
        fun onStationClick(stationId: String)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val util = Util()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val root = inflater.inflate(R.layout.vp_item_all_station, container, false)
        // The position tag lets callers find a page's view later to repopulate it.
        root.tag = position
        root.findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(context, SPAN_COUNT)
        populatePage(root, position)
        container.addView(root)
        return root
    }

    /** Fills the page again; page 0 reads the favourites anew (AllStationDialogFragment.refreshFirstItem). */
    fun populatePage(root: View, position: Int) {
        root.findViewById<TextView>(R.id.page_title).text = getPageTitle(position)
        val editBtn = root.findViewById<View>(R.id.btn_edit)
        editBtn.visibility = if (editable && position == 0) View.VISIBLE else View.GONE
        // Only MainActivity opens the editor; in any other host the button does nothing. It passes
        // every station id, not just the favourites.
        editBtn.setOnClickListener {
            (context as? MainActivity)?.openFavStation(ArrayList(stationPairList.map { it.stationId }))
        }
        // A new StationAdapter replaces the old one on each call, so a repeated call shows current
        // data.
        root.findViewById<RecyclerView>(R.id.rv).adapter = StationAdapter(stationsOf(position))
    }

    private fun stationsOf(position: Int): List<String> {
        if (position == 0) {
            // Favourites keep stationPairList's order. A missing set gives an empty page, and
            // saved ids absent from the list are dropped.
            val favs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                    .getStringSet("station_fav", null) ?: emptySet<String>()
            return stationPairList.map { it.stationId }.filter { favs.contains(it) }
        }
        // Area pages are offset by one: position 3 uses getAreaKeys()[2].
        val regionId = Util.getAreaKeys()[position - 1]
        return stationPairList.filter { it.regionId == regionId }.map { it.stationId }
    }

    /**
     * getAreaKeys and getAreaNames must match in length and order, since titles and stations use
     * the same index.
     */
    override fun getCount(): Int = Util.getAreaKeys().size + 1

    override fun getPageTitle(position: Int): CharSequence =
            if (position == 0) context.getString(R.string.all_station_fav) else Util.getAreaNames()[position - 1]

    /**
     * The page object is the view itself.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean = view == o

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as View)
    }

    private inner class StationAdapter(private val stationIds: List<String>) : RecyclerView.Adapter<StationHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationHolder =
                StationHolder(inflater.inflate(R.layout.all_station_rv_item, parent, false))

        override fun onBindViewHolder(holder: StationHolder, position: Int) {
            val stationId = stationIds[position]
            // util is passed to Picasso as the load callback.
            holder.nameTv.text = Util.getStationName(stationId)
            // logo size as on the favourites list (FavStRvAdapter)
            Picasso.get().load(PrgDataWrapper.getLogoUrl(stationId))
                    .resizeDimen(R.dimen.fav_logo_width, R.dimen.fav_logo_height)
                    .into(holder.logoIv, util)
            // Taps report the station id, not the position.
            holder.itemView.setOnClickListener { listener.onStationClick(stationId) }
        }

        override fun getItemCount(): Int = stationIds.size
    }

    private class StationHolder(v: View) : RecyclerView.ViewHolder(v) {
        val logoIv: ImageView = v.findViewById(R.id.iv)
        val nameTv: TextView = v.findViewById(R.id.station_tv)
    }

    companion object {
        /**
         * Two stations per row.
         */
        private const val SPAN_COUNT = 2
    }
}
