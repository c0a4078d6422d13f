/*
 * Creates one view per program, binds it through a DetailViewWrapper and keeps the binders by
 * position. Pages are created and destroyed by the ViewPager as it scrolls. destroyItem clears and
 * drops the page's binder, and releaseAll clears every remaining one at once. setPrimaryItem turns
 * the ViewPager's repeated calls into a single onPrimaryItemChanged per change of page.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.data.MetaDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.presenter.DetailViewWrapper

/**
 * One detail page per program of the wrapper (a station's PrgDataWrapper or a page of search
 * results), bound through DetailViewWrapper. The page's play and download buttons and the change
 * of the shown page go to the listener (DetailFragment, DetailResultFragment).
 */
class DetailVpAdapter(private val listener: IDetailVpAdapter,
                      context: Context,
                      private val wrapper: MetaDataWrapper) : PagerAdapter() {

    interface IDetailVpAdapter {
        /** The page at position became the shown one. */
        fun onPrimaryItemChanged(container: ViewGroup, position: Int)

        /** The download button of a page. */
        fun onDownloadClick(v: View)

        /** The play button of a page. */
        fun onPlayClick(v: View)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * One binder per instantiated page, keyed by position.
     */
    private val binders = SparseArray<DetailViewWrapper>()
    /**
     * -1 matches no page, so the first setPrimaryItem always notifies.
     */
    private var primaryPosition = -1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.vp_item_detail, container, false)
        val binder = DetailViewWrapper(
                view.findViewById<TextView>(R.id.title),
                view.findViewById<TextView>(R.id.pfm),
                view.findViewById<TextView>(R.id.date),
                view.findViewById<TextView>(R.id.fileInfo),
                view.findViewById<WebView>(R.id.desc),
                view.findViewById<WebView>(R.id.info))
        // A null program entry leaves the page unbound; position must be below getCount.
        when (wrapper) {
            is PrgDataWrapper -> wrapper.programs[position]?.let { binder.bind(it) }
            is SearchResultDataWrapper -> binder.bind(wrapper.results[position])
        }
        view.findViewById<View>(R.id.btn_dl).setOnClickListener { listener.onDownloadClick(it) }
        view.findViewById<View>(R.id.btn_play).setOnClickListener { listener.onPlayClick(it) }
        // Stored so destroyItem and releaseAll can clear it.
        binders.put(position, binder)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as View)
        // The binder is cleared before it is dropped; a position without a binder is skipped.
        binders.get(position)?.clear()
        binders.remove(position)
    }

    override fun isViewFromObject(view: View, o: Any): Boolean = view == o

    /**
     * Any other wrapper type shows no pages.
     */
    override fun getCount(): Int = when (wrapper) {
        is PrgDataWrapper -> wrapper.programs.size
        is SearchResultDataWrapper -> wrapper.results.size
        else -> 0
    }

    /** DetailFragment removes a deleted program from the list; every page is then rebuilt. */
    override fun getItemPosition(o: Any): Int = POSITION_NONE

    override fun setPrimaryItem(container: ViewGroup, position: Int, o: Any) {
        super.setPrimaryItem(container, position, o)
        // ViewPager calls this repeatedly; only a change of position reaches the listener.
        if (position != primaryPosition) {
            primaryPosition = position
            listener.onPrimaryItemChanged(container, position)
        }
    }

    fun releaseAll() {
        // Clears every remaining binder and empties the map; attached page views are not removed
        // here.
        for (i in 0 until binders.size()) {
            binders.valueAt(i).clear()
        }
        binders.clear()
    }
}
