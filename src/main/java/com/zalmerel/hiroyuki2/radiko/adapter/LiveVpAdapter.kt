/*
 * Pages through broadcast areas, one page per entry of Util.getAreaKeys, each holding a grid of
 * LiveRvAdapter cards. instantiateItem inflates a page, sizes the grid from the screen width, and
 * filters the shared programme map down to the stations whose regionId matches the page's area
 * key. It then adds the page to the container, and destroyItem removes it again. The page view
 * itself is the key object returned to the pager.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.zalmerel.hiroyuki2.radiko.presenter.GridSpacingItemDecoration

class LiveVpAdapter(private val context: Context,
                    private val map: ArrayMap<String, PrgData>,
                    private val stIdAndRegionIdList: List<StIdAndRegionId>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val itemSpacing: Int = context.resources.getDimensionPixelOffset(R.dimen.live_rv_item_spacing)
    private val minItemWidth: Int = context.resources.getDimensionPixelOffset(R.dimen.live_rv_item_min_width)
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.live_vp_item, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv)

        // compute span count and item width
        val metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        val deviceWidth = metrics.widthPixels
        // add one column forcefully
        val spanCount = deviceWidth / minItemWidth + 1
        // Subtracts spanCount + 1 gaps, one between each pair of columns and one at each edge.
        // With 16 px spacing, (1080 - 5 * 16) / 4 = 250 px, which can fall below the minimum width
        // because of the added column.
        val itemWidth = (deviceWidth - (spanCount + 1) * itemSpacing) / spanCount
        // build prgDataMap
        val prgDataMap = buildPrgMapForPage(position)
        val adapter = LiveRvAdapter(context, prgDataMap, itemWidth)
        val layoutManager = GridLayoutManager(context, spanCount,
                GridLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = layoutManager
        // Stable ids come from LiveRvAdapter.getItemId, which returns the position.
        adapter.setHasStableIds(true)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(spanCount, itemSpacing, true))

        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    override fun getCount(): Int {
        return Util.getAreaKeys().size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles index Util.getAreaNames by the same position, so it must line up with the area
        // keys.
        return Util.getAreaNames()[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as View)
    }

    private fun buildPrgMapForPage(position: Int): ArrayMap<String, PrgData> {
        // Page position indexes Util.getAreaKeys(), so that list must have at least getCount()
        // entries in the same order as the area keys.
        val regionId = Util.getAreaKeys()[position]

        val stationIds = ArrayList<String>()
        val size = stIdAndRegionIdList.size
        for (i in 0 until size) {
            val stIdAndRegionId = stIdAndRegionIdList[i]
            if (stIdAndRegionId.regionId == regionId) {
                stationIds.add(stIdAndRegionId.stationId)
            }
        }
        val prgDataMap = ArrayMap<String, PrgData>()
        for (id in stationIds) {
            // A station missing from map stores null here, which LiveRvAdapter renders as a hidden
            // cell. A station id listed twice keeps one entry.
            prgDataMap[id] = map[id]
        }
        return prgDataMap
    }

}
