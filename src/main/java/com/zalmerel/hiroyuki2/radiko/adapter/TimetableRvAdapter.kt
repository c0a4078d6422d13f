/*
 * Lists one station's programs from a PrgDataWrapper in a RecyclerView and overlays each row with
 * its download and playback state. onBindViewHolder reads the program and looks up a stored
 * PrgData record by prgId in the fragment's Realm. The record's downloadStatus then picks the
 * button icon, colour and visibility, and a check against PlayBack can swap the button for a
 * loading indicator. Click listeners are attached once per holder in onCreateViewHolder. Because
 * of that, each bind writes an encoded position into the view tags, and openDetail and
 * startDownload decode it to find the program. Binding hides the row whenever the fragment has no
 * MainActivity.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.daimajia.numberprogressbar.NumberProgressBar
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

/**
 * The adapter also acts as a touch listener; onTouch turns a finger lift into a click.
 */
class TimetableRvAdapter internal constructor(
    private val context: Context,
    private val fragment: TimetableFragment,
    private val prgDataWrapper: PrgDataWrapper,
    private val stationId: String,
    internal val position: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnTouchListener {

    private val inflater: LayoutInflater
    private val thumbSize:   Int
    private val placeholderDrawable: ColorDrawable
    private val transparentDrawable: ColorDrawable
    private val prefs   : SharedPreferences
    private val playBack: PlayBack
    private val util: Util

    private val activeColor: Int
    private val idleColor:   Int
    private val progressMargin: Int
    private val buttonSize: Int
    private val iconSize: Int
    private val fallbackColor: Int
    private val currentColor: Int
    private var isCompact = false

    /**
     * fallbackColor and currentColor are plain copies of idleColor and activeColor, fixed at
     * construction.
     */
    init {
        inflater    = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        thumbSize   = context.resources.getDimensionPixelSize(2131165566)
        placeholderDrawable = ColorDrawable(Color.WHITE)
        transparentDrawable = ColorDrawable(Color.TRANSPARENT)
        // This is the same preferences file that startDownload reads the "dl_ffmpeg" mode from.
        prefs       = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        playBack    = PlayBack(context)
        util        = Util()

        activeColor = ContextCompat.getColor(context, 2131099707)
        idleColor   = ContextCompat.getColor(context, 2131099703)
        progressMargin = context.resources.getDimensionPixelOffset(2131165572)
        buttonSize = context.resources.getDimensionPixelOffset(2131165282)
        iconSize = context.resources.getDimensionPixelOffset(2131165281)
        fallbackColor = idleColor
        currentColor = activeColor
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = inflater.inflate(2131493036, parent, false)

        val vh = ViewHolder(rowView)
        // The listeners do not capture a position. They recover the row from the view tag written
        // in onBindViewHolder, so they remain correct after the holder is rebound to another row.
        vh.downloadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startDownload(v)
            }
        })
        vh.itemRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openDetail(v)
            }
        })
        return vh
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ViewHolder
        // Both tags are refreshed on every bind; a stale tag would make openDetail or
        // startDownload act on the wrong program.
        holder.itemRoot.tag = Util.rvPosKey(position)
        holder.downloadButton.tag = Util.rvPosKey(position)

        val prgData = prgDataWrapper.programs[position]
        val title  = prgData.readTitle()
        val start  = prgData.readStartTimeLocal()
        val end    = prgData.readEndTimeLocal()
        val imgUrl = prgData.readImageUrl()
        val prgId  = prgData.readUniqueId()

        Util.setTextOrHide(holder.title, title)
        // The time line is shown only when both ends are known, formatted as "start - end";
        // otherwise it is removed from layout.
        if (start != null && end != null) {
            val shortTime = Util.formatHhmm(start) + " - " + Util.formatHhmm(end)
            holder.time.text = shortTime
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        if (start != null) {
            // The first two characters of the start string pick the row colour, offset by 5.
            // Example: "07" gives dayInt 7, which calls getDayColor(2), which looks up
            // "dayscheme2". A non-numeric prefix makes parseInt throw NumberFormatException.
            val dayStr = start.substring(0, 2)
            val dayInt = Integer.parseInt(dayStr)
            holder.itemRoot.background = Util.makeRippleDrawable(getDayColor(dayInt - 5))
        }

        // With no URL, the white drawable is set directly and Picasso is skipped. With a URL, the
        // row stays transparent while loading and turns white if the load fails.
        if (imgUrl == null) {
            holder.thumb.setImageDrawable(placeholderDrawable)
        } else {
            Picasso.get()
                    .load(imgUrl)
                    .placeholder(transparentDrawable)
                    .error(placeholderDrawable)
                    .into(holder.thumb, util)
        }

        // A fragment that is not attached has no activity, so the row is hidden instead of reading
        // its Realm. When an activity is present, realm is asserted non-null.
        if (fragment.activity as MainActivity? != null) {
            holder.itemRoot.visibility = View.VISIBLE
            // A null result means no download record exists for this program.
            val realmData = fragment.realm!!.where(PrgData::class.java)
                    .equalTo("prgId", prgId)
                    .findFirst()
            // The thin bar is filled from the record's order against the program duration,
            // whatever the download status.
            updateProgress(holder.seekBar, realmData, prgData.readDuration())
            if (realmData == null) {
                holder.downloadButton.setImageResource(2131230890)
                setCircleColor(holder.downloadButton, fallbackColor)
                // Only past programs get a download button; an isPast of null counts as not past.
                val visible = if (prgData.isPast == true) View.VISIBLE else View.GONE
                holder.downloadButton.visibility = visible
            } else {
                // 100, -1 and -10 get fixed button states. Any other status is shown as progress:
                // progressPercent on the bar, extraInfo as text.
                when (realmData.downloadStatus) {
                    100 -> {
                        holder.downloadButton.visibility = View.VISIBLE
                        setCircleColor(holder.downloadButton, activeColor)
                        holder.downloadButton.setImageResource(2131230880)
                    }
                    -1 -> {
                        // This resets the numeric bar so that progress from an earlier binding
                        // does not linger on a recycled row.
                        holder.progressBar.progress = 0
                        val isPast = prgData.isPast == true
                        holder.downloadButton.setImageResource(2131230890)
                        setCircleColor(holder.downloadButton, fallbackColor)
                        holder.downloadButton.visibility = if (isPast) View.VISIBLE else View.GONE
                    }
                    -10 -> {
                        setCircleColor(holder.downloadButton, activeColor)
                        holder.downloadButton.setImageResource(2131230920)
                        holder.downloadButton.visibility = View.VISIBLE
                    }
                    else -> {
                        val percent = realmData.progressPercent
                        // toInt truncates, so 42.9 shows as 42.
                        holder.progressBar.progress = percent.toInt()
                        holder.dlStatus.text = realmData.extraInfo
                        holder.downloadButton.setImageResource(2131230877)
                        holder.downloadButton.visibility = View.VISIBLE
                        setCircleColor(holder.downloadButton, activeColor)
                    }
                }
            }

            // This overrides the button state set above. While this program is current, playing
            // and not in mode 12, the loading indicator replaces the button.
            val isPlaying = prgId == playBack.programId() && playBack.mode() != 12 && playBack.isPlaying
            if (isPlaying) {
                holder.downloadButton.visibility = View.GONE
                holder.loadingIndicator.visibility = View.VISIBLE
            } else {
                holder.loadingIndicator.visibility = View.GONE
            }

            // The progress layout is visible exactly when a record exists and its status falls
            // into the else branch above.
            var visibility = View.GONE
            if (realmData != null && realmData.downloadStatus != 100 && realmData.downloadStatus != -10 && realmData.downloadStatus != -1) {
                visibility = View.VISIBLE
            }

            updateButtons(holder, visibility, position)
        } else {
            holder.itemRoot.visibility = View.GONE
        }
    }


    override fun getItemCount(): Int =  prgDataWrapper.programs.size

    /**
     * The program's unique id doubles as the RecyclerView item id.
     */
    override fun getItemId(position: Int): Long = prgDataWrapper.programs[position].readUniqueId()

    /**
     * Every touch event is consumed and only ACTION_UP becomes a click, so this view's other touch
     * handling never sees the events.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }
        return true
    }

    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val thumb:  ImageView
        val title:  TextView
        val time:   TextView
        val progressBar: NumberProgressBar
        val seekBar: ProgressBar
        val progressLayout: ViewGroup
        val dlStatus: TextView
        val downloadButton: CircleImageView
        val itemRoot: View
        val loadingIndicator: AVLoadingIndicatorView

        init {
            thumb   = v.findViewById(R.id.iv)
            title   = v.findViewById(R.id.title)
            time    = v.findViewById(R.id.time)
            progressBar = v.findViewById(R.id.progress)
            seekBar     = v.findViewById(R.id.seem_rv_item)
            progressLayout    = v.findViewById(R.id.progress_ll)
            dlStatus    = v.findViewById(R.id.dl_status_tv)
            downloadButton = v.findViewById(R.id.btn_dl)
            itemRoot    = v.findViewById(R.id.item_root)
            loadingIndicator  = v.findViewById(R.id.indicator)
        }
    }

    /**
     * The whole wrapper is sent as Serializable together with the index and the calling fragment's
     * simple class name, so DetailActivity can open at the tapped program.
     */
    private fun openDetail(view: View) {
        val posKey = view.tag as String
        val pos = Util.parseRvPosIndex(posKey)
        val intent = Intent(context, DetailActivity::class.java)
                .putExtra("dataWrapper", prgDataWrapper as Serializable)
                .putExtra("pos",  pos)
                .putExtra("fromFragment", fragment.javaClass.simpleName)
        context.startActivity(intent)
    }

    private fun startDownload(view: View) {
        // Nothing happens if the fragment has no MainActivity. With no network the method shows a
        // toast and stops before reading the mode.
        val activity = fragment.activity as MainActivity? ?: return
        val manager =  activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Util.isNetworkConnected(manager)) {
            activity.showToast(2131820683, 0)
            return
        }
        // The mode defaults to 0 when the key is absent. Values other than -1, 0, 1 and 2 fall
        // through the when and do nothing.
        val mode = activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getInt("dl_ffmpeg", 0)
        when (mode) {
            -1 -> Util.showErrorDialog(activity)
            1 -> activity.showToast(2131820680, 0)
            0 -> {
                activity.showToast(2131820680, 0)
                RxBus.post(24, RxBusObj())
            }
            2 -> {
                val posKey = view.tag as String
                val pos = Util.parseRvPosIndex(posKey)
                // The position comes from the tag written at the last bind, so it indexes the same
                // programs list.
                val prgData = prgDataWrapper.programs[pos]
                fragment.onPrgClicked(prgData)
            }
        }
    }

    /**
     * Example: with duration "3600" and a record whose order is 900, max becomes 3600 and the bar
     * shows a quarter filled. A null duration sets progress to 0 but keeps the previous max, and a
     * non-numeric duration makes parseInt throw.
     */
    private fun updateProgress(progressBar: ProgressBar, prgData: PrgData?, duration: String?) {
        if (duration != null) {
            progressBar.max = Integer.parseInt(duration)
            val progress = if (prgData != null) {
                prgData.order
            } else {
                0
            }

            progressBar.progress = progress
            return
        }
        progressBar.progress = 0
    }

    /**
     * Maps a program id back to its adapter position through Util.indexOfProgram on the same
     * programs list the adapter binds.
     */
    fun findPosition(id: Long): Int {
        val programs = prgDataWrapper.programs
        return Util.indexOfProgram(programs, id)
    }

    fun setCompact(compact: Boolean) {
        isCompact = compact
    }

    fun getProgramCount(): Int = prgDataWrapper.programs.size

    private fun updateButtons(holder: ViewHolder, visibility: Int, position: Int) {
        holder.progressLayout.visibility = visibility

        // The last row never shows the seek bar. Example: with 10 items, position 9 gets GONE even
        // when visibility is VISIBLE.
        val seekBarVisibility =
                if (position == itemCount - 1) View.GONE
                else Util.toViewVisibility(visibility)

        holder.seekBar.visibility = seekBarVisibility
    }

    private fun getDayColor(day: Int): Int {
        // The colour resource name is built at runtime, so the matching "daysceme" colours must
        // exist under these exact names. Example: day 3 looks up "dayscheme3".
        val id = context.resources.getIdentifier("dayscheme" + day, "color", context.packageName)
        return ContextCompat.getColor(context, id)
    }

    /**
     * The circle fill and the border get the same colour, so the button reads as one solid disc.
     */
    private fun setCircleColor(view: CircleImageView, color: Int) {
        view.setCircleBackgroundColor(color)
        view.setBorderColor(color)
    }
}
