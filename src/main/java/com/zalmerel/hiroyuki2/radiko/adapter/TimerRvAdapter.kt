/*
 * Binds a Realm result set of timer entries into a RecyclerView and shows a single placeholder row
 * when the set is empty. getItemCount and getItemViewType both check the result size. An empty
 * list therefore yields one row of type 0, which onCreateViewHolder inflates as ViewHolderEmpty. A
 * non-empty list yields one type-1 ViewHolder per entry. Each entry row loads the station logo
 * with Picasso and shows the time and day label. The row's switch reports to the shared
 * checkedChangeListener, which can read the entry key from the switch tag, and a row click passes
 * the key to TimerRvItemOnClickListener.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.squareup.picasso.Picasso

import io.realm.RealmResults

internal class TimerRvAdapter(
    private val context: Context,
    private val list: RealmResults<OnTimerData>,
    private val checkedChangeListener: CompoundButton.OnCheckedChangeListener,
    private val listener: TimerRvItemOnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callback for a tap on a whole timer row; it receives the entry's key rather than its
     * position.
     */
    interface TimerRvItemOnClickListener {
        fun onItemClick(key: String)
    }

    private val layoutInflater: LayoutInflater

    private val placeholderDrawable: ColorDrawable
    private val imageWidth:  Int
    private val imageHeight: Int
    private val util: Util

    /**
     * Dimensions, colour and inflater are resolved once here, so binding a row does no resource
     * lookups.
     */
    init {
        layoutInflater    = LayoutInflater.from(context)
        placeholderDrawable = ColorDrawable(ContextCompat.getColor(context, 2131099677))
        imageWidth  = context.resources.getDimensionPixelSize(2131165564)
        imageHeight = context.resources.getDimensionPixelSize(2131165563)
        util        = Util()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        // Only 0 and 1 are produced by getItemViewType, so the else branch is reached only if
        // another view type is requested.
        when (viewType) {
            0 -> {
                val v0 = layoutInflater.inflate(2131492957, parent, false)
                vh = ViewHolderEmpty(v0)
            }
            1 -> {
                val v1 = layoutInflater.inflate(2131493035, parent, false)
                vh = ViewHolder(v1)
            }
            else -> {
                throw IllegalArgumentException("viewType is wrong")
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // A null entry at this position leaves the recycled row as it was.
            val data = list[position] ?: return

            val thumbUrl = PrgDataWrapper.getLogoUrl(data.stationId)
            // While the logo loads, the shared white drawable is shown; on failure,
            // placeholderDrawable is shown. util is passed as the Picasso load callback.
            Picasso.get()
                    .load(thumbUrl)
                    .placeholder(whiteDrawable)
                    .error(placeholderDrawable)
                    .resize(imageWidth, imageHeight)
                    .centerCrop()
                    .into(holder.thumb, util)
            holder.timeText.text = data.time
            holder.dayText.text = data.getLabel(context)

            // The tag carries the key so the single shared checkedChangeListener can tell which
            // timer was toggled.
            holder.switchView.tag = data.key
            // On a recycled row the previous listener is still attached, and setting isChecked
            // below would fire it as if the user had toggled the switch.
            holder.switchView.setOnCheckedChangeListener(null) // You have to reset first
            holder.switchView.isChecked = data.isEnabled
            holder.switchView.setOnCheckedChangeListener(checkedChangeListener)

            // A new listener is created on every bind so that it captures this entry's key.
            holder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onItemClick(data.key)
                }
            })
        } else if (holder is ViewHolderEmpty) {
            bindEmptyView(holder)
        }
    }

    override fun getItemCount(): Int {
        // Example: 0 results gives a count of 1 (the placeholder), and 3 results gives 3.
        return if (list.size == 0) 1 else list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (list.size == 0) 0 else 1
    }


    /**
     * The same message serves as the visible text and as the content description of both images.
     */
    private fun bindEmptyView(holder: ViewHolderEmpty) {
        val msg = holder.tv.context.getString(R.string.on_timer_empty)

        holder.emptyCircle.contentDescription = msg
        holder.emptyIcon.contentDescription = msg
        holder.emptyIcon.setImageResource(2131230864)
        holder.tv.text = msg
    }

    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var thumb: ImageView      // thumbnail
        var timeText: TextView
        var dayText: TextView
        var switchView: SwitchCompat
        var rootView: View
        init {
            thumb = v.findViewById(R.id.timer_rv_iv)
            timeText = v.findViewById(R.id.time_tv)
            dayText = v.findViewById(R.id.timer_day)
            switchView = v.findViewById(R.id.timer_switch)
            rootView = v.findViewById(R.id.timer_rv_root)
        }
    }

    internal class ViewHolderEmpty(v: View) : RecyclerView.ViewHolder(v) {
        var tv: TextView
        var emptyIcon:   ImageView
        var emptyCircle: ImageView

        init {
            tv = v.findViewById(R.id.local_empty_tv)
            emptyIcon   = v.findViewById(R.id.local_empty_iv)
            emptyCircle = v.findViewById(R.id.local_empty_circle)
        }
    }

    companion object {

        /**
         * Held in the companion, so a single white drawable is shared by every adapter instance.
         */
        private val whiteDrawable = ColorDrawable(Color.WHITE)
    }
}
