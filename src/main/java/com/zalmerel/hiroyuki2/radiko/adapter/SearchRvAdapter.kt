/*
 * Turns a SearchResultDataWrapper into a flat list of rows: a date header whenever the broadcast
 * day changes, one row per search result, and a trailing load-more row when more results exist.
 * getItemViewType maps each row's class to view type 0, 1 or 2, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills cards and header labels. Each card's tag holds its
 * adapter position so onRowClicked can find the row again and open DetailActivity with the
 * result's index in dataWrapper.results. appendResults merges more results into the same wrapper,
 * then rebuilds every row from it, so items must always be derived from dataWrapper through
 * buildItems.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.data.RvItemData
import com.zalmerel.hiroyuki2.radiko.data.SearchResultData
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.util.Calendar
import java.util.Date

class SearchRvAdapter(private val context: Context, private val dataWrapper: SearchResultDataWrapper) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Mixed rows (headers, results, load-more) in display order; indexes here are adapter
     * positions, which the card tag and onRowClicked rely on.
     */
    private val items: MutableList<RvItemData> = ArrayList()
    /**
     * One white drawable serves as both placeholder and error image for every thumbnail.
     */
    private val placeholderDrawable = ColorDrawable(Color.WHITE)
    private val util = Util()

    init {
        // Rows must exist before RecyclerView first calls getItemCount.
        buildItems()
    }

    // Inserts a date header whenever the day changes, and a "load more" row at the end if more results exist
    private fun buildItems() {
        // Null for the first result, so the list always starts with a header.
        var last: Calendar? = null
        for (data in dataWrapper.results) {
            var needDate = true
            // The broadcast-day adjustment is applied to the calendar returned by
            // Util.copyCalendar rather than to data.startCalendar itself.
            val cal = Util.copyCalendar(data.startCalendar).apply { Util.adjustToBroadcastDay(this) }
            // Rows share a header when the broadcast day's day-of-month and month match the
            // previous result. For example, results on the 3rd, 3rd and 4th give header, row, row,
            // header, row, and 01:00 on the 4th stays under the 3rd.
            if (last != null && last.get(Calendar.DATE) == cal.get(Calendar.DATE) && last.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                needDate = false
            }
            if (needDate) {
                items.add(RvItemData().RvItemDate(cal))
            }
            items.add(data)

            // Only consecutive results are compared, so results that are not in day order can
            // produce repeated headers for the same day.
            last = cal
        }
        // The load-more row is always last, after every result.
        if (dataWrapper.hasMore) {
            items.add(RvItemData().RvItemLoadMore())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These numbers must match the ones getItemViewType returns.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.search_rv_item, parent, false)
                ButterKnife.bind(this, view)
                ViewHolder(view)
            }

            1 -> {
                val view = inflater.inflate(R.layout.rv_item_date, parent, false)
                ViewHolderDate(view)
            }

            2 -> {
                val view = inflater.inflate(R.layout.search_rv_loadmore, parent, false)
                ViewHolderLoadMore(view)
            }

            else -> {
                // Any other type, including the -1 that getItemViewType gives for an unrecognised
                // row, ends here.
                throw IllegalArgumentException("たこ野郎！")
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is SearchResultData -> {
                0
            }

            is RvItemData.RvItemDate -> {
                1
            }

            is RvItemData.RvItemLoadMore -> {
                2
            }

            else -> {
                -1
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when(item) {
            is SearchResultData -> {
                val desc = item.description
                val vh: ViewHolder = viewHolder as ViewHolder
                // The position is stored at bind time; appendResults calls notifyDataSetChanged,
                // so every visible card is rebound and its tag refreshed.
                vh.card.tag = Integer.valueOf(position)
                vh.mdText.text = Util.getStationName(item.stationId)
                vh.title.text = item.title

                vh.channel.text = item.performer

                // Null or empty descriptions collapse the view with GONE; VISIBLE is set again
                // because recycled holders may carry GONE from an earlier row.
                if (desc != null && desc.isNotEmpty()) {
                    vh.description.text = desc
                    vh.description.visibility = View.VISIBLE
                } else {
                    vh.description.visibility = View.GONE
                }
                val s = Util.formatHhmm(item.startTimeSec) + " - " + Util.formatHhmm(item.endTimeSec)
                vh.time.text = s

                // util is passed as the Picasso Callback for this load.
                Picasso.get().load(item.imageUrl).error(placeholderDrawable).placeholder(placeholderDrawable).into(vh.thumbnail, util)
                vh.card.setOnClickListener { view -> onRowClicked(view) }
            }

            is RvItemData.RvItemDate -> {
                // The header keeps only epoch millis, so a fresh Calendar is rebuilt from them
                // before formatting.
                val date = Date(item.timeMillis)
                val cal = Calendar.getInstance()
                cal.time = date
                // The label is computed after Util.adjustToBroadcastDay, the broadcast day that
                // buildItems groups by.
                Util.adjustToBroadcastDay(cal)
                val s = Util.formatDateLabel(cal)
                val vh: ViewHolderDate = viewHolder as ViewHolderDate
                vh.dateText.text = s
            }

            is RvItemData.RvItemLoadMore -> {
            }

            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Views are looked up once when the card is inflated and reused across binds.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val thumbnail: ImageView = v.findViewById(R.id.iv)
        val title: TextView = v.findViewById(R.id.title)
        val time: TextView = v.findViewById(R.id.time)
        val channel: TextView = v.findViewById(R.id.pfm)
        val description: TextView = v.findViewById(R.id.desc)
        val card: CardView = v.findViewById(R.id.card)
        val mdText: TextView = v.findViewById(R.id.md_tv)
    }

    class ViewHolderDate(v: View) : RecyclerView.ViewHolder(v) {
        val dateText: TextView = v.findViewById(R.id.date_tv)
    }

    class ViewHolderLoadMore(v: View) : RecyclerView.ViewHolder(v)

    private fun onRowClicked(view: View) {
        val index = view.tag as Int
        val item = items[index]
        if (item is SearchResultData) {
            // Row positions include headers, so they are translated back to the result's index:
            // with one header, the second same-day result sits at row 2 but index 1.
            val index = dataWrapper.results.indexOf(item)
            if (index != -1) {
                val intent = Intent(context.applicationContext, DetailActivity::class.java)
                // DetailActivity gets the whole wrapper, the result's index within it, and the
                // name of the screen it came from.
                intent.putExtra("pos", index).putExtra("dataWrapper", dataWrapper as Serializable)
                    .putExtra("fromFragment", SearchFragment::class.java.simpleName)
                context.startActivity(intent)
            }
        }
    }

    fun appendResults(additional: SearchResultDataWrapper, needDate: Boolean) {
        // needDate is passed straight to merge; this adapter's own headers come only from
        // buildItems.
        dataWrapper.merge(additional, needDate)
        // Cleared first; buildItems only appends, so skipping this would duplicate every row.
        items.clear()
        buildItems()
        // A full refresh, since headers before existing rows may have changed too.
        notifyDataSetChanged()
    }
}
