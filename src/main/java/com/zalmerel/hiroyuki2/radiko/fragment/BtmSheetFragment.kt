/*
 * Drives the player panel shown in a bottom sheet: it binds the program being played, read from
 * Realm by the id that PlayBack holds, to the title, artwork, seek bar, progress bar and control
 * buttons, and it resizes and recolors them as the sheet slides. Input arrives from several
 * sources: RxBus events subscribed in onResume, SharedPreferences changes, Realm result changes
 * and the reply to a ProgramClient request. User actions leave mostly as RxBus posts, or as
 * dialogs whose answers come back through onActivityResult under request codes 13, 18 or 21. Many
 * of these paths end in refreshPlayback, which rebinds the program and picks one of three button
 * layouts from PlayBack's state. The Realm opened in onCreate serves every query here until
 * onDestroy closes it.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity

import butterknife.ButterKnife

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.RealmArea
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.PlaySpeedDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.PlaySpeedDialogFragment_
import com.zalmerel.hiroyuki2.radiko.dialog.TimerDialogFragment
import com.zalmerel.hiroyuki2.radiko.presenter.DetailViewWrapper
import com.zalmerel.hiroyuki2.radiko.presenter.MarqueeTextView
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPlayerTimeUp
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusSeekBar
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusTime
import com.zalmerel.hiroyuki2.radiko.worker.LiveHttpClient
import com.zalmerel.hiroyuki2.radiko.worker.ProgramClient
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.functions.Consumer
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

open class BtmSheetFragment : RxFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
  SeekBar.OnSeekBarChangeListener, NestedScrollView.OnScrollChangeListener, ProgramClient.IProgramClientSorted,
  OrderedRealmCollectionChangeListener<RealmResults<PrgData>> {

  /**
   * Created in afterViews, so bindProgram must not run before the view has been built.
   */
  private lateinit var detailViewWrapper: DetailViewWrapper

  private val util: Util = Util()

  /**
   * Output format for the date shown before a program title in bindProgram.
   */
  private val dateFormat = SimpleDateFormat("yy.MM.dd", Locale.JAPAN)

  /**
   * Input format that Util.reformatDate receives to parse the stored program time, a 14-digit
   * year-to-second value.
   */
  private val fileDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)

  /**
   * True while the user drags the seek bar; onTimeUpdate then leaves the bar's position alone so
   * playback ticks do not pull the thumb away from the finger.
   */
  private var seekBarTracking = false

  /**
   * Non-null only while a program request is in flight; startProgramLoading skips its request
   * while this is set, and both ProgramClient callbacks clear it.
   */
  private var programClient: ProgramClient? = null

  /**
   * Set from outside through setPlayState; scrollToTop reads it and scrolls only for values 4 and
   * 0.
   */
  private var playState: Int = 0

  /**
   * Created in onAttach and nulled in onDetach; refreshPlayback recreates it if it is asked to run
   * while this is null.
   */
  private var playBack: PlayBack? = null

  /**
   * Query result whose change listener is added in onCreate; onChange reacts only to insertions
   * and deletions in it.
   */
  private lateinit var results: RealmResults<PrgData>

  /**
   * Collapsed peek height in pixels; onSlide uses it as the starting height of the bar and derives
   * the starting image width from it.
   */
  private var baseHeight: Int = 0

  /**
   * Bottom padding applied to the scrollable inner layout in afterViews.
   */
  private var paddingPx: Int = 0

  private var maxHeight: Int = 0

  /**
   * Text put in front of the title in state 3; bindProgram and onSlide color only the first
   * livePrefix.length characters, so both must use the same string.
   */
  private lateinit var livePrefix: String

  private var backgroundColor: Int = 0

  private var dimColor: Int = 0

  private var tintColor: Int = 0

  private var progressColor: Int = 0

  private var liveTextColor: Int = 0

  private var inactiveColor: Int = 0

  private var activeColor: Int = 0

  /**
   * Opened in onCreate and closed in onDestroy; every query and transaction in this fragment goes
   * through it.
   */
  private var realm: Realm? = null

  companion object {

    /**
     * The arguments Bundle is attached but left empty.
     */
    fun newInstance(): BtmSheetFragment {
      val fragment = BtmSheetFragment()
      val args = Bundle()
      fragment.arguments = args
      return fragment
    }

    // Fades the color out over the first quarter of the slide; fully collapsed keeps it as is.
    private fun computeTitleColor(ratio: Float, argb: Int): Int =
        if (ratio == 0.0f) {
          argb
        } else if (ratio < 0.25f) {
          // Alpha falls linearly from 255 to 0 over ratio 0 to 0.25, e.g. ratio 0.1 gives (1 -
          // 0.4) * 255 = 153; from 0.25 upward the else branch returns fully transparent.
          val alpha = ((1 - (ratio * 4)) * 255).toInt()
          val color = ColorUtils.setAlphaComponent(argb, alpha)
          Logger.logValue("setBtmTitle: こっち: ", color)
          color
        } else {
          Color.TRANSPARENT
        }

    /**
     * The cached file path is turned into a content URI through FileProvider for an ACTION_SEND
     * intent; the context must be non-null or the !! throws.
     */
    private fun buildShareIntent(path: String, context: Context?): Intent {
      val mimeType = ShareFragment.getMimeType(path)
      val file = File(path)
      // The authority string must match a FileProvider declared for the app, or getUriForFile
      // throws.
      val uri = FileProvider.getUriForFile(context!!, "com.example.radiko.fileprovider", file)
      return Intent()
          .setAction(Intent.ACTION_SEND)
          .setType(mimeType)
          .putExtra(Intent.EXTRA_STREAM, uri)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The instance opened here must be closed exactly once; onDestroy checks isClosed before
    // closing.
    realm = Realm.getDefaultInstance()
    // The query result is kept in a field so its change listener stays attached until onDetach.
    results = Util.queryCompletedPrograms(realm, 4)
    results.addChangeListener(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_btm_sheet, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    afterViews()
  }

  override fun onAttach(context: Context) {
    playBack = PlayBack(context)
    // Dimensions and colors are resolved here, before super.onAttach, so every later callback can
    // read them; they are not refreshed after this.
    baseHeight = context.resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
    paddingPx = context.resources.getDimensionPixelSize(R.dimen.bit_more_than_fab_margin_bottom)
    maxHeight = context.resources.getDimensionPixelSize(R.dimen.fab_margin_bottom)
    livePrefix = context.getString(R.string.btm_sheet_live_prf)
    backgroundColor = ContextCompat.getColor(context, R.color.colorPrimary)
    dimColor = ContextCompat.getColor(context, R.color.cardview_dark_background)
    tintColor = ContextCompat.getColor(context, R.color.colorAccentLight)
    progressColor = tintColor
    liveTextColor = ContextCompat.getColor(context, R.color.textColorSecondary)
    inactiveColor = ContextCompat.getColor(context, R.color.cardview_dark_background)
    activeColor = ContextCompat.getColor(context, R.color.colorAccentLight)
    super.onAttach(context)
  }

  override fun onResume() {
    // Subscriptions live from here until onPause, where RxBus.unsubscribe(this) drops them, so a
    // paused fragment gets no events.
    RxBus.subscribe(10, this, Consumer<Any> { o -> onTimeUpdate(o) })
    // Each subscription routes one event code to a handler; code 6 is also posted by
    // onProgramsReceived, so saving a newly fetched program ends in refreshPlayback(false) here.
    RxBus.subscribe(2, this, Consumer<Any> { updateSkipButtons() })
    RxBus.subscribe(17, this, Consumer<Any> { openPlayerScreen() })
    RxBus.subscribe(22, this, Consumer<Any> { o -> onPlayerTimeUp(o) })
    RxBus.subscribe(25, this, Consumer<Any> { o -> onPlayerError(o) })
    RxBus.subscribe(6, this, Consumer<Any> { refreshPlayback(false) })
    // onPause calls playBack.release() at the matching point of the lifecycle.
    playBack!!.registerListener(this)
    super.onResume()
  }

  fun scrollToTop() {
    // The view can be gone by the time this is called from outside, so the lookup is checked
    // before scrolling.
    if (view?.findViewById<View>(R.id.ncv) != null) {
      if (playState == 4 || playState == 0) {
        view!!.findViewById<NestedScrollView>(R.id.ncv).scrollTo(0, 0)
      }
    }
  }

  override fun onPause() {
    RxBus.unsubscribe(this)
    // Pairs with registerListener in onResume.
    playBack!!.release()
    super.onPause()
  }

  override fun onDetach() {
    // Nulling here makes refreshPlayback build a new PlayBack if it runs before the next onAttach.
    playBack = null
    // onDestroy has closed the Realm already, which drops its listeners.
    if (!realm!!.isClosed) results.removeChangeListener(this)
    super.onDetach()
  }

  override fun onDestroy() {
    if (!realm!!.isClosed) {
      // Closing the Realm also invalidates results, which is why onDetach checks isClosed first.
      realm!!.close()
    }
    super.onDestroy()
  }

  /**
   * Runs once from onViewCreated; every lookup relies on view being non-null here.
   */
  private fun afterViews() {
    val title: MarqueeTextView = view!!.findViewById(R.id.btmTitleTv)
    val pfm: TextView = view!!.findViewById(R.id.pfm)
    val date: TextView = view!!.findViewById(R.id.date)
    val fileInfo: TextView = view!!.findViewById(R.id.fileInfo)
    val desc: WebView? = view!!.findViewById(R.id.desc)
    val info: WebView? = view!!.findViewById(R.id.info)
    detailViewWrapper = DetailViewWrapper(title, pfm, date, fileInfo, desc, info)
    // Fields of the wrapper are bound against rootView, so the wrapper's bindings must exist
    // inside that layout.
    ButterKnife.bind(detailViewWrapper, view!!.findViewById<RelativeLayout>(R.id.rootView))
    view!!.findViewById<LinearLayout>(R.id.nsvInner).setPadding(0, 0, 0, paddingPx)
    val ncv: NestedScrollView = view!!.findViewById(R.id.ncv)
    ncv.setOnScrollChangeListener(this)
    // The icon is set from PlayBack first so it is right even when refreshPlayback returns early
    // for lack of a program.
    setPlayIcon(playBack!!.isPlaying)
    // In state 3 the program is fetched over the network instead of from Realm; otherwise
    // refreshPlayback(true) also places the seek bar at the stored position.
    if (playBack!!.state() == 3) {
      applyLiveLayout()
      startProgramLoading()
    } else {
      refreshPlayback(true)
    }
    if (activity != null) {
      // Replays the current slide ratio so size, background and title color match the sheet when
      // the view is rebuilt; the cast throws if the activity is not a WrapperActivity.
      onSlide((activity as WrapperActivity).sheetSlideRatio)
    }
    if (activity is MainActivity) (activity as MainActivity).updateFabForSheet(true)
    // Transport buttons only post RxBus event codes with an empty payload; the player side that
    // consumes them decides what happens.
    view!!.findViewById<ImageButton>(R.id.playBtn).setOnClickListener { RxBus.post(9, RxBusObj()) }
    view!!.findViewById<ImageButton>(R.id.rewindBtn).setOnClickListener { RxBus.post(14, RxBusObj()) }
    view!!.findViewById<ImageButton>(R.id.ffwBtn).setOnClickListener { RxBus.post(13, RxBusObj()) }
    view!!.findViewById<ImageButton>(R.id.prevBtn).setOnClickListener { RxBus.post(15, RxBusObj()) }
    view!!.findViewById<ImageButton>(R.id.nextBtn).setOnClickListener { RxBus.post(16, RxBusObj()) }
    view!!.findViewById<ImageButton>(R.id.timerBtn).setOnClickListener { if (activity != null) showTimerDialog(activity!!) }
    // The share button acts according to the tag that updateShareButton stores on it.
    view!!.findViewById<ImageButton>(R.id.shareBtn).setOnClickListener { view -> onControlClick(view) }
    view!!.findViewById<ImageButton>(R.id.speedBtn).setOnClickListener { openSpeedDialog() }
    view!!.findViewById<ImageButton>(R.id.webBtn).setOnClickListener { openWebPage() }
    view!!.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)
  }

  // ProgramClient.IProgramClientSorted

  override fun onProgramsReceived(requestId: Int, prgDataMap: ArrayMap<String, PrgData?>, pageIndex: Int) {
    // Cleared first so a later startProgramLoading can issue a new request even when this reply is
    // discarded.
    programClient = null
    // The reply is dropped if playback has left state 3 while the request was in flight.
    if (playBack!!.state() != 3) return
    val key = playBack!!.mediaKey()
    // The map is keyed by PlayBack's media key; a reply that lacks that key or maps it to null
    // changes nothing.
    if (prgDataMap.indexOfKey(key) == -1) return
    val prgData: PrgData = prgDataMap[key] ?: return
    val current = Util.findProgramById(realm, playBack!!.programId())
    // Writes happen only when no program is stored for the current id or its unique id differs, so
    // repeated identical replies do not trigger refreshes.
    if (current == null || current.readUniqueId() != prgData.readUniqueId()) {
      realm!!.executeTransaction { r ->
        r.copyToRealmOrUpdate(prgData)
        // The play state is switched to the new unique id in the same transaction that stores the
        // program, so refreshPlayback finds it in Realm.
        playBack!!.setPlayState(3, playBack!!.mode(), key, prgData.readUniqueId())
      }
      // Event code 6 is subscribed in onResume to refreshPlayback(false), which redraws the panel
      // with the saved program.
      RxBus.post(6, RxBusObj())
    }
  }

  override fun onProgramError(requestId: Int, e: Throwable) {
    // Clearing the client allows a retry, for example through the share button whose tag is 1 in
    // state 3.
    programClient = null
    Logger.logThrowable(e)
  }

  // OnSharedPreferenceChangeListener

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    // Only two keys matter here; any other changed key is ignored.
    when (key) {
      "PREF_FILE_PLAYBACK_GSON" -> onPrefPlaybackChanged()
      "timer_min" -> updateTimerButton()
    }
  }

  // OrderedRealmCollectionChangeListener<RealmResults<PrgData>>

  override fun onChange(prgData: RealmResults<PrgData>, changeSet: OrderedCollectionChangeSet) {
    // Changes that only modify existing rows are ignored. A refresh happens only for insertions or
    // deletions, and only in playback state 1 while the view exists.
    if (changeSet.insertions.isEmpty() && changeSet.deletions.isEmpty()) {
      return
    }
    if (playBack!!.state() == 1 && view != null) {
      refreshPlayback(false)
    }
  }

  /**
   * Called from outside; for state 4 the view must exist, since the title lookup uses view!!.
   */
  fun setPlayState(playState: Int) {
    this.playState = playState
    // For state 4 the sheet scrolls back to its top and the title is made visible.
    if (playState == 4) {
      scrollToTop()
      val title: MarqueeTextView = view!!.findViewById(R.id.btmTitleTv)
      title.visibility = View.VISIBLE
    }
  }

  fun onSlide(ratio: Float) {
    if (activity == null) {
      return
    }
    // Display.getSize gives the usable screen size in pixels; its width drives both interpolations
    // below.
    val windowManager = activity!!.windowManager
    val display = windowManager.defaultDisplay
    val screenSize = Point()
    display.getSize(screenSize)
    // Image width and bar height move linearly with ratio; with baseHeight 100 and a 1080-wide
    // screen, minWidth is 160 and at ratio 0.5 the width is 920 * 0.5 + 160 = 620.
    val minWidth = baseHeight * 8 / 5
    val widthDiff = screenSize.x - minWidth
    val newWidth = widthDiff * ratio + minWidth
    // This local shadows the field maxHeight; with a 1080-wide screen it is 675, and at ratio 0.5
    // the bar height is (675 - 100) * 0.5 + 100 = 387.5, rounded to 388.
    val maxHeight = screenSize.x * 0.625f
    val newHeight = (maxHeight - baseHeight) * ratio + baseHeight
    val barFl: FrameLayout = view!!.findViewById(R.id.barFl)
    val layoutParams = barFl.layoutParams
    layoutParams.height = Math.round(newHeight)
    barFl.layoutParams = layoutParams
    val playingIv: ImageView = view!!.findViewById(R.id.playingIv)
    val lop = playingIv.layoutParams
    lop.width = Math.round(newWidth)
    playingIv.layoutParams = lop
    // The host activity adjusts its toolbar and tabs with the same ratio and the screen height.
    updateActivityOffset(ratio, screenSize.y.toFloat())
    updateBackgroundAlpha(ratio)
    val titleTextColor = computeTitleColor(ratio, Color.WHITE)
    val title: MarqueeTextView = view!!.findViewById(R.id.btmTitleTv)
    val titleText = title.text
    // A title that contains the live prefix is rebuilt as a span so the prefix fades with its own
    // color while the rest uses the white fade.
    if (titleText.toString().contains(livePrefix)) {
      val colorizedTextColor = computeTitleColor(ratio, liveTextColor)
      val spanStr = SpannableString(titleText)
      val fcs = ForegroundColorSpan(colorizedTextColor)
      spanStr.setSpan(fcs, 0, livePrefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      title.setText(spanStr, TextView.BufferType.SPANNABLE)
      title.setTextColor(titleTextColor)
    } else {
      title.setTextColor(titleTextColor)
    }
    val bar: ProgressBar = view!!.findViewById(R.id.progressBar)
    // The progress bar tint fades like the title, so at ratio 0.25 and above it is transparent.
    bar.progressTintList = ColorStateList.valueOf(computeTitleColor(ratio, tintColor))
  }

  private fun updateBackgroundAlpha(ratio: Float) {
    // Blends the primary color toward white; ratio 0 gives the primary color, 1 gives white and
    // 0.5 the midpoint.
    val color = ColorUtils.blendARGB(backgroundColor, Color.WHITE, ratio)
    if (view != null) {
      (view!!.parent as View).setBackgroundColor(color)
    }
  }

  private fun updateActivityOffset(ratio: Float, screenHeight: Float) {
    // Hosts other than MainActivity and DetailActivity get no toolbar updates.
    if (activity is MainActivity) {
      (activity as MainActivity).updateToolbarVisibility(screenHeight, ratio)
      (activity as MainActivity).updateTabVisibility(screenHeight, ratio)
    } else if (activity is DetailActivity) {
      (activity as DetailActivity).updateToolbarVisibility(screenHeight, ratio)
    }
  }

  /**
   * Fills every view from prgData; updateProgress false keeps the current seek position so a
   * refresh does not pull it back to the stored one.
   */
  fun bindProgram(prgData: PrgData, updateProgress: Boolean) {
    if (view?.findViewById<ImageView>(R.id.playingIv) != null) {
      // Util is passed as Picasso's load callback, and the transparent placeholder hides the
      // previous image while the new one loads.
      Picasso.get().load(prgData.readImageUrl()).placeholder(ColorDrawable(Color.TRANSPARENT)).into(view!!.findViewById<ImageView>(R.id.playingIv), util)
    }
    if (view?.findViewById<MarqueeTextView>(R.id.btmTitleTv) != null) {
      // In state 3 the title is the live prefix followed by the title, with only the prefix in
      // liveTextColor; otherwise it is the formatted date, two spaces and the title.
      if (playBack!!.state() == 3) {
        val text = livePrefix + prgData.readTitle()!!
        val spanStr = SpannableString(text)
        val fcs = ForegroundColorSpan(liveTextColor)
        spanStr.setSpan(fcs, 0, livePrefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val title: MarqueeTextView = view!!.findViewById(R.id.btmTitleTv)
        title.setText(spanStr, TextView.BufferType.SPANNABLE)
      } else {
        val formattedDate = Util.reformatDate(prgData, fileDateFormat, dateFormat)
        val text = formattedDate + "  " + prgData.readTitle()
        val title: MarqueeTextView = view!!.findViewById(R.id.btmTitleTv)
        title.text = text
      }
    }
    detailViewWrapper.bind(prgData)
    // A program with zero duration stops here, leaving seek bar, times and progress bar as they
    // were.
    if (prgData.getDurationSeconds(Locale.JAPAN) == 0) {
      return
    }
    // The duration string is parsed as whole seconds; a value that is not an integer makes
    // parseInt throw.
    val durationValue = prgData.readDuration()!!
    val maxProgress = Integer.parseInt(durationValue)
    // The stored order field is used as the current position, in the same units as the duration.
    val curProgress = prgData.order
    if (view?.findViewById<SeekBar>(R.id.seekBar) != null) {
      val seekBar: SeekBar = view!!.findViewById(R.id.seekBar)
      seekBar.max = maxProgress
      if (updateProgress) {
        seekBar.progress = curProgress
      }
    }
    if (view?.findViewById<TextView>(R.id.totalTv) != null) {
      val totalText: TextView = view!!.findViewById(R.id.totalTv)
      // Both time labels are formatted by Util.formatMinutesSeconds from a count of seconds.
      totalText.text = Util.formatMinutesSeconds(maxProgress)
    }
    if (view?.findViewById<TextView>(R.id.curPosTv) != null) {
      val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
      curPosTv.text = Util.formatMinutesSeconds(curProgress)
    }
    if (view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
      val progressBar: ProgressBar = view!!.findViewById(R.id.progressBar)
      progressBar.max = maxProgress
      if (updateProgress) {
        progressBar.progress = curProgress
      }
    }
    if (view?.findViewById<RelativeLayout>(R.id.rootView) != null) {
      val rootView: RelativeLayout = view!!.findViewById(R.id.rootView)
      // The root is made visible only when a program with a non-zero duration has been bound.
      rootView.visibility = View.VISIBLE
    }
    if (view?.findViewById<TextView>(R.id.curPosTv) != null) {
      val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
      curPosTv.text = Util.formatMinutesSeconds(curProgress)
    }
  }

  /**
   * The play button shows pause while PlayBack reports playing and the play arrow otherwise.
   */
  private fun setPlayIcon(isPlaying: Boolean) {
    val iconId = if (isPlaying) R.drawable.ic_pause_black_48px else R.drawable.ic_play_arrow_black_48px
    val playBtn: ImageButton? = view?.findViewById(R.id.playBtn)
    playBtn?.setImageResource(iconId)
  }

  /**
   * Returns false when there is no context or no stored program for PlayBack's id, leaving the
   * views unchanged; onPrefPlaybackChanged uses that result to show a retry toast.
   */
  fun refreshPlayback(setProgress: Boolean): Boolean {
    if (context == null) return false
    if (playBack == null) playBack = PlayBack(context!!)
    val playing = Util.findProgramById(realm, playBack!!.programId())
    if (playing == null) {
      return false
    }
    bindProgram(playing, setProgress)
    setPlayIcon(playBack!!.isPlaying)
    // The view must exist here because the lookup uses view!!; fabPrg is shown only for mode 11.
    val prgBar: ProgressBar = view!!.findViewById(R.id.fabPrg)
    prgBar.visibility = if (playBack!!.mode() == 11) View.VISIBLE else View.GONE
    // State 3 and state 4 have dedicated layouts; every other state uses the default layout, which
    // also checks the list limits.
    when (playBack!!.state()) {
      3 -> applyLiveLayout()
      4 -> applyRecordedLayout()
      else -> applyDefaultLayout()
    }
    // Each button is recomputed after the layout so its color and tag match the bound program.
    updateShareButton(playing)
    updateSpeedButton()
    updateTimerButton()
    updateWebButton(playing)
    return true
  }

  /**
   * Disables all four skip buttons, hides the seek bar and both time labels, and shows seemTop.
   */
  private fun applyLiveLayout() {
    val nextBtn: ImageButton? = view?.findViewById(R.id.nextBtn)
    setButtonEnabled(nextBtn, false)
    val prevBtn: ImageButton? = view?.findViewById(R.id.prevBtn)
    setButtonEnabled(prevBtn, false)
    val ffwBtn: ImageButton? = view?.findViewById(R.id.ffwBtn)
    setButtonEnabled(ffwBtn, false)
    val rewindBtn: ImageButton? = view?.findViewById(R.id.rewindBtn)
    setButtonEnabled(rewindBtn, false)
    if (view?.findViewById<SeekBar>(R.id.seekBar) != null) {
      val seekBar: SeekBar = view!!.findViewById(R.id.seekBar)
      seekBar.visibility = View.INVISIBLE
    }
    if (view?.findViewById<TextView>(R.id.curPosTv) != null) {
      val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
      curPosTv.visibility = View.INVISIBLE
    }
    if (view?.findViewById<TextView>(R.id.totalTv) != null) {
      val totalTv: TextView = view!!.findViewById(R.id.totalTv)
      totalTv.visibility = View.INVISIBLE
    }
    if (view?.findViewById<View>(R.id.seemTop) != null) {
      val seemTop: View = view!!.findViewById(R.id.seemTop)
      seemTop.visibility = View.VISIBLE
    }
  }

  /**
   * Keeps seek and fast-forward or rewind available but disables previous and next, so only the
   * current recording can be moved through.
   */
  private fun applyRecordedLayout() {
    val nextBtn: ImageButton? = view?.findViewById(R.id.nextBtn)
    setButtonEnabled(nextBtn, false)
    val prevBtn: ImageButton? = view?.findViewById(R.id.prevBtn)
    setButtonEnabled(prevBtn, false)
    val ffwBtn: ImageButton? = view?.findViewById(R.id.ffwBtn)
    setButtonEnabled(ffwBtn, true)
    val rewindBtn: ImageButton? = view?.findViewById(R.id.rewindBtn)
    setButtonEnabled(rewindBtn, true)
    if (view?.findViewById<SeekBar>(R.id.seekBar) != null) {
      val seekBar: SeekBar = view!!.findViewById(R.id.seekBar)
      seekBar.visibility = View.VISIBLE
    }
    if (view?.findViewById<TextView>(R.id.curPosTv) != null) {
      val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
      curPosTv.visibility = View.VISIBLE
    }
    if (view?.findViewById<TextView>(R.id.totalTv) != null) {
      val totalTv: TextView = view!!.findViewById(R.id.totalTv)
      totalTv.visibility = View.VISIBLE
    }
    if (view?.findViewById<View>(R.id.seemTop) != null) {
      val seemTop: View = view!!.findViewById(R.id.seemTop)
      seemTop.visibility = View.GONE
    }
  }

  /**
   * Enables previous and next by the program's position in the list sorted by PlayBack's sort
   * mode.
   */
  private fun applyDefaultLayout() {
    val currentId = playBack!!.programId()
    val data = Util.queryCompletedPrograms(realm, playBack!!.sortMode)
    val currentIndex = Util.indexOfProgram(data, currentId)
    // If the current program is absent from the list, nothing here changes, including the seek bar
    // visibility.
    if (currentIndex == -1) return
    // With 5 programs, index 4 disables next and index 0 disables previous; a single program
    // disables both.
    val upperLimit = currentIndex == data.size - 1
    val lowerLimit = currentIndex == 0
    val nextBtn: ImageButton? = view?.findViewById(R.id.nextBtn)
    setButtonEnabled(nextBtn, !upperLimit)
    val prevBtn: ImageButton? = view?.findViewById(R.id.prevBtn)
    setButtonEnabled(prevBtn, !lowerLimit)
    val ffwBtn: ImageButton? = view?.findViewById(R.id.ffwBtn)
    setButtonEnabled(ffwBtn, true)
    val rewBtn: ImageButton? = view?.findViewById(R.id.rewindBtn)
    setButtonEnabled(rewBtn, true)
    if (view?.findViewById<SeekBar>(R.id.seekBar) != null) {
      val seekBar: SeekBar = view!!.findViewById(R.id.seekBar)
      seekBar.visibility = View.VISIBLE
    }
    if (view?.findViewById<TextView>(R.id.curPosTv) != null) {
      val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
      curPosTv.visibility = View.VISIBLE
    }
    if (view?.findViewById<TextView>(R.id.totalTv) != null) {
      val totalTv: TextView = view!!.findViewById(R.id.totalTv)
      totalTv.visibility = View.VISIBLE
    }
    if (view?.findViewById<View>(R.id.seemTop) != null) {
      val seemTop: View = view!!.findViewById(R.id.seemTop)
      seemTop.visibility = View.GONE
    }
  }

  private fun onTimeUpdate(o: Any) {
    // The payload must be an RxBusTime, since the cast throws otherwise.
    val t = o as RxBusTime
    val progress = t.progress()
    val nowMediaKey = t.programId()
    // Ticks are ignored when no program is selected, shown by id -1, or when they belong to a
    // different program.
    if (playBack!!.programId() == -1L) return
    if (playBack!!.programId() != nowMediaKey) return
    if (!seekBarTracking) {
      if (view?.findViewById<SeekBar>(R.id.seekBar) != null) {
        val seekBar: SeekBar = view!!.findViewById(R.id.seekBar)
        seekBar.progress = progress
      }
    }
    // The progress bar always follows the ticks, even while the seek bar is being dragged.
    if (view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
      val progressBar: ProgressBar = view!!.findViewById(R.id.progressBar)
      progressBar.progress = progress
    }
  }

  private fun updateShareButton(data: PrgData) {
    // The tag written in each branch is what onControlClick reads to pick share or reload.
    when (getShareState(data)) {
      -1 -> {
        val shareBtn: ImageButton = view!!.findViewById(R.id.shareBtn)
        shareBtn.setImageResource(R.drawable.ic_share_black_48px)
        // State -1 shows the share icon enabled, 0 shows it disabled and dimmed, and 1 shows a
        // different icon, enabled.
        shareBtn.setColorFilter(activeColor)
        shareBtn.isEnabled = true
        shareBtn.tag = -1
        return
      }
      0 -> {
        val shareBtn: ImageButton = view!!.findViewById(R.id.shareBtn)
        shareBtn.setImageResource(R.drawable.ic_share_black_48px)
        shareBtn.isEnabled = false
        shareBtn.setColorFilter(inactiveColor)
        shareBtn.tag = 0
        return
      }
      1 -> {
        val shareBtn: ImageButton = view!!.findViewById(R.id.shareBtn)
        shareBtn.setImageResource(R.drawable.ic_record_voice_over_black_48px)
        shareBtn.setColorFilter(activeColor)
        shareBtn.isEnabled = true
        shareBtn.tag = 1
        return
      }
      else -> {
      }
    }
  }

  private fun updateSpeedButton() {
    val color: Int
    // State 0 paints the button in the active color, -1 in the inactive color and 1 in
    // liveTextColor; the tag keeps that color.
    when (getSpeedState()) {
      0 -> color = activeColor
      -1 -> color = inactiveColor
      1 -> color = liveTextColor
      else -> throw IllegalArgumentException("param is wrong: " + getSpeedState())
    }
    val speedBtn: ImageButton = view!!.findViewById(R.id.speedBtn)
    speedBtn.tag = color
    speedBtn.setColorFilter(color)
  }

  private fun updateWebButton(data: PrgData?) {
    // The web button is dimmed when the program has no URL; openWebPage checks the same condition
    // before acting.
    val color = if (hasWebUrl(data)) activeColor else inactiveColor
    val webBtn: ImageButton = view!!.findViewById(R.id.webBtn)
    webBtn.setColorFilter(color)
  }

  private fun hasWebUrl(data: PrgData?): Boolean {
    return data != null && data.readUrl() != null
  }

  private fun updateTimerButton() {
    // A set timer colors the button with liveTextColor, an unset one with the active color.
    val color = if (isTimerSet) liveTextColor else activeColor
    val timerBtn: ImageButton = view!!.findViewById(R.id.timerBtn)
    timerBtn.tag = color
    timerBtn.setColorFilter(color)
  }

  // -1: downloaded file can be shared, 0: disabled, 1: live broadcast
  private fun getShareState(data: PrgData?): Int {
    if (data == null) {
      return 0
    }
    // State 3 wins over the download checks, so the button is active there even for a program
    // without a file.
    if (playBack!!.state() == 3) {
      return 1
    }
    // Only status 100 with a non-empty cache key counts as a file that can be shared.
    if (data.downloadStatus != 100) {
      return 0
    }
    if (data.readCacheKey() == null || data.readCacheKey()!!.isEmpty()) {
      return 0
    }
    return -1
  }

  // -1: disabled while live, 0: default speed, 1: speed changed
  private fun getSpeedState(): Int {
    if (playBack!!.state() == 3) {
      return -1
    }
    // An exact 1.0 speed counts as the default; any other value marks the speed as changed.
    return if (playBack!!.speed == 1.0f) {
      0
    } else {
      1
    }
  }

  private val isTimerSet: Boolean
    get() {
      // A stored timer_min of 0, or no context at all, means no timer is set.
      if (context != null) {
        val timerMin = context!!.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getInt("timer_min", 0)
        return timerMin != 0
      }
      return false
    }

  /**
   * Shares only when the share state is -1, then checks that some app accepts the intent before
   * checking storage access.
   */
  private fun shareProgram() {
    val playing = Util.findProgramById(realm, playBack!!.programId())
    if (playing != null) {
      if (getShareState(playing) != -1) {
        return
      }
      val path = playing.readCacheKey()
      if (path == null || activity == null) {
        return
      }
      val intent = buildShareIntent(path, activity)
      if (!ShareFragment.canHandleIntent(activity!!, intent)) {
        (activity as WrapperActivity).showToast(R.string.toast_no_app, Toast.LENGTH_SHORT)
        return
      }
      // When reading the file is refused, the permission flow gets a copy of the program for the
      // dialog shown on denial; a failed copy shows a retry toast instead.
      if (isPermissionDenied(path)) {
        var copy: PrgData? = null
        try {
          copy = playing.copy()
        } catch (e: CloneNotSupportedException) {
          Logger.logThrowable(e)
        }
        if (copy == null) {
          (activity as WrapperActivity).showToast(R.string.toast_request_retry, Toast.LENGTH_SHORT)
        } else {
          askPermission(intent, copy)
        }
      } else {
        startActivity(intent)
      }
    }
  }

  /**
   * Granted access starts the share intent; denial opens PermissionDialogFragment with request
   * code 18, whose result reaches onProgramResult, which calls this again.
   */
  private fun askPermission(intent: Intent, copy: PrgData) {
    val listener = object : PermissionListener {
      override fun onPermissionGranted(response: PermissionGrantedResponse) {
        startActivity(intent)
      }

      override fun onPermissionDenied(response: PermissionDeniedResponse) {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
          val dialog = PermissionDialogFragment.newInstance(prgDataCloned = copy)
          dialog.setTargetFragment(this@BtmSheetFragment, 18)
          Util.showDialogOnce(fragmentManager, dialog, "18")
        }
      }

      override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
        // The request continues without showing a rationale first.
        token.continuePermissionRequest()
      }
    }
    if (activity != null) {
      Dexter.withActivity(activity)
          .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .withListener(listener)
          .withErrorListener(PermissionRequestErrorListener { e -> Logger.logThrowable(Throwable(e.toString())) })
          .check()
    }
  }

  /**
   * Probes access by reading one byte; true only for an IOException whose lowercased message
   * contains "permission denied", so a missing file or any other error returns false.
   */
  private fun isPermissionDenied(cacheFilePath: String): Boolean {
    val cacheFile = File(cacheFilePath)
    try {
      FileInputStream(cacheFile).use { it.read() }
    } catch (e: IOException) {
      val msg = e.message
      if (msg != null) {
        val lowercaseMsg = msg.lowercase(Locale.US)
        return lowercaseMsg.contains("permission denied")
      }
    }
    return false
  }

  private fun startProgramLoading() {
    // Loads only in state 3 and only when no request is in flight, so repeated calls do not stack
    // requests.
    if (playBack!!.state() != 3) return
    if (programClient == null) {
      val area: RealmArea? = Util.getRealmArea(realm)
      // With no stored area the request is made with area code -1.
      val areaCode = area?.areaCode ?: -1
      programClient = ProgramClient(this, LiveHttpClient.create(areaCode))
      programClient!!.requestProgramNow(this, 0, areaCode)
    }
  }

  /**
   * Handles event code 2 by updating only previous and next, using the same index rules as
   * applyDefaultLayout.
   */
  private fun updateSkipButtons() {
    val currentId = playBack!!.programId()
    val data = Util.queryCompletedPrograms(realm, playBack!!.sortMode)
    val currentIndex = Util.indexOfProgram(data, currentId)
    if (currentIndex == -1) return
    val upperLimit = currentIndex == data.size - 1
    val lowerLimit = currentIndex == 0
    val nextBtn: ImageButton? = view?.findViewById(R.id.nextBtn)
    setButtonEnabled(nextBtn, !upperLimit)
    val prevBtn: ImageButton? = view?.findViewById(R.id.prevBtn)
    setButtonEnabled(prevBtn, !lowerLimit)
  }

  /**
   * The background marks the state visually: bg_transparent_rect when enabled, bg_disable when
   * not; a null button is skipped.
   */
  private fun setButtonEnabled(button: ImageButton?, enabled: Boolean) {
    if (button != null) {
      button.isEnabled = enabled
      val backgroundRes: Int
      if (enabled)
        backgroundRes = R.drawable.bg_transparent_rect
      else
        backgroundRes = R.drawable.bg_disable
      button.setBackgroundResource(backgroundRes)
    }
  }

  /**
   * Handles event code 17; any other host activity makes this throw.
   */
  private fun openPlayerScreen() {
    if (activity is MainActivity) {
      (activity as MainActivity).expandBtmSheet()
    } else if (activity is DetailActivity) {
      (activity as DetailActivity).expandBottomSheet()
    } else {
      throw IllegalArgumentException("{activity} !is MainActivity && {activity} !is DetailActivity")
    }
  }

  private fun onPlayerTimeUp(o: Any) {
    val playerTimeUp: RxBusPlayerTimeUp = o as RxBusPlayerTimeUp
    // The toast appears only when the timer actually ran out, while the timer button is refreshed
    // for every event.
    if (playerTimeUp.isTimeUp) {
      if (activity != null) {
        (activity as WrapperActivity).showToast(R.string.toast_player_timer_run, Toast.LENGTH_LONG)
      }
    }
    updateTimerButton()
  }

  private fun onPlayerError(o: Any) {
    val rxBusError: RxBusError = o as RxBusError
    // Only error code 3 resets the play button icon; other codes are ignored here.
    if (rxBusError.errCode == 3) {
      val playBtn: ImageButton? = view?.findViewById(R.id.playBtn)
      playBtn?.setImageResource(R.drawable.ic_play_arrow_black_48px)
    }
  }

  /**
   * The dialog answers through onActivityResult with request code 13, and showDialogOnce is given
   * the tag "13".
   */
  fun showTimerDialog(activity: FragmentActivity) {
    val fragment = TimerDialogFragment.newInstance()
    fragment.setTargetFragment(this, 13)
    Util.showDialogOnce(activity.supportFragmentManager, fragment, "13")
  }

  private fun onControlClick(view: View) {
    // A null tag, or a tag of 0, does nothing; -1 shares the file and 1 reloads the program.
    if (view.tag == null) {
      return
    }
    when (view.tag as Int) {
      -1 -> {
        shareProgram()
        return
      }
      1 -> {
        startProgramLoading()
        return
      }
      else -> {
      }
    }
  }

  private fun openSpeedDialog() {
    if (activity == null) {
      return
    }
    // The dialog answers through onActivityResult with request code 21, which refreshes the speed
    // button and posts event code 26.
    val fragment: PlaySpeedDialogFragment = PlaySpeedDialogFragment_.builder().build()
    fragment.setTargetFragment(this, 21)
    Util.showDialogOnce(activity!!.supportFragmentManager, fragment, "21")
  }

  private fun openWebPage() {
    // Returns early without a toast when the program or its URL is missing.
    val data = Util.findProgramById(realm, playBack!!.programId())
    if (!hasWebUrl(data)) {
      return
    }
    val uri = Uri.parse(data!!.readUrl())
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (activity == null) {
      return
    }
    if (ShareFragment.canHandleIntent(activity!!, intent)) {
      startActivity(intent)
    } else {
      (activity as WrapperActivity)
          .showToast(R.string.toast_no_app, Toast.LENGTH_SHORT)
    }
  }

  // NestedScrollView.OnScrollChangeListener

  override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    // Only logs the scroll positions.
    Logger.logMessage("onScrollChange: scrollY: $scrollY oldScrollY: $oldScrollY")
  }

  // SeekBar.OnSeekBarChangeListener

  override fun onStartTrackingTouch(seekBar: SeekBar) {
    seekBarTracking = true
  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    seekBarTracking = false
    // The chosen position goes out once, when the drag ends, as event code 12; intermediate
    // positions only update the time label.
    RxBus.post(12, RxBusSeekBar(seekBar.progress))
  }

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Runs for user and code changes alike, so the position label tracks every tick that moves the
    // seek bar.
    val curPosTv: TextView = view!!.findViewById(R.id.curPosTv)
    curPosTv.text = Util.formatMinutesSeconds(progress)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results other than RESULT_OK, and OK results with no data, go to the superclass unhandled.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        13 -> {
          if (data == null) {
            super.onActivityResult(requestCode, resultCode, null)
            return
          }
          // A result without the extra yields Int.MAX_VALUE, which onTimerDialogResult ignores.
          onTimerDialogResult(data.getIntExtra("DIALOG_TIMER_BTN", Int.MAX_VALUE))
        }
        18 -> {
          if (data == null) {
            super.onActivityResult(requestCode, resultCode, null)
            return
          }
          // The extra must hold a serialized PrgData or the cast throws.
          onProgramResult(data.getSerializableExtra("PRG_DATA") as PrgData)
        }
        21 -> onSpeedChanged()
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  // -1: timer set, -3: timer cancelled, -2: left unchanged
  private fun onTimerDialogResult(value: Int) {
    val toastMessage: Int
    when (value) {
      -1 -> toastMessage = R.string.toast_player_timer_set
      -3 -> toastMessage = R.string.toast_player_timer_cancel
      -2 -> return
      else -> return
    }
    // Only -1 and -3 refresh the button, show a toast and post event code 21; -2 and any other
    // value change nothing.
    updateTimerButton()
    if (activity != null) {
      (activity as WrapperActivity).showToast(toastMessage, Toast.LENGTH_LONG)
    }
    RxBus.post(21, RxBusObj())
  }

  private fun onSpeedChanged() {
    updateSpeedButton()
    RxBus.post(26, RxBusObj())
  }

  private fun onProgramResult(prgData: PrgData) {
    // A program without a cache key cannot be shared, so a retry toast is shown instead.
    if (prgData.readCacheKey() == null) {
      if (activity is WrapperActivity) {
        (activity as WrapperActivity).showToast(R.string.toast_request_retry, Toast.LENGTH_SHORT)
      }
      return
    }
    // Rebuilds the intent from the returned copy and asks for access again.
    val intent = buildShareIntent(prgData.readCacheKey()!!, activity)
    askPermission(intent, prgData)
  }

  private fun onPrefPlaybackChanged() {
    // Mode 10 shows a retry toast when the refresh finds no program; mode 11 refreshes silently;
    // other modes are ignored.
    when (playBack!!.mode()) {
      10 -> if (!refreshPlayback(false) && activity != null) (activity as WrapperActivity).showToast(R.string.toast_request_retry,
          Toast.LENGTH_SHORT)
      11 -> refreshPlayback(false)
    }
  }
}
