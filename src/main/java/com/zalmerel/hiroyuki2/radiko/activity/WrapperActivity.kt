/*
 * Base activity for screens that play or download programs. onCreate opens the default Realm, the
 * preferences, a media session, an HTTP cache and the ABM file operator, and starts loading an
 * interstitial ad; onDestroy closes the Realm and releases the session. A request arrives through
 * onItemAction, which either goes straight to handlePlayOrDownload or shows the ABM
 * FullscreenActivity or the interstitial, sometimes after a notice dialog. Those routes continue
 * in handlePlayOrDownload when the ad closes, or in onActivityResult under request code 22.
 * Subclasses supply playProgram and use the bottom-sheet helpers, and media session commands are
 * turned into RxBus events.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.fragment.BtmSheetFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.worker.AbmFileOperator
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import es.dmoral.toasty.Toasty

import io.realm.Realm

import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.TimeUnit

import okhttp3.Cache

abstract class WrapperActivity : RxAppCompatActivity(),
        RvBtnToServiceBridge.IRvBtnToServiceBridgeForActivity {

    /**
     * Set once in onCreate from a dimension resource; subclasses can read it but not change it.
     */
    protected var dimensionPixelSize: Int = 0
        private set
    protected lateinit var playBack: PlayBack
    protected lateinit var operator: AbmFileOperator
    protected lateinit var presenter: SimplePresenter
    protected lateinit var cache: Cache
    private lateinit var audioManager: AudioManager
    private lateinit var pref: SharedPreferences

    /**
     * Opened in onCreate and closed in onDestroy; shouldShowAbm reads the area from it, so it must
     * be open before any item action.
     */
    lateinit var realm: Realm
        private set
    /**
     * Last slide offset of the bottom sheet, clamped to 0..1 by the sheet callback in
     * setupBtmSheet.
     */
    var sheetSlideRatio: Float = 0f
        protected set

    private lateinit var interstitialAd: InterstitialAd
    /**
     * Built at construction, before onCreate, which works because createSessionCallback is a
     * companion function that uses no instance state.
     */
    private val sessionCallback = createSessionCallback()
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Counts item actions that get past the pre-49 download shortcut; it lives only as long as
     * this activity instance, so a recreated activity starts again at 0.
     */
    private var requestCount = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // Realm is opened before anything else because shouldShowAbm and the area lookup depend on
        // it.
        realm = Realm.getDefaultInstance()
        dimensionPixelSize = resources.getDimensionPixelSize(2131165276)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        pref = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        mediaSession = initMediaSession(this, sessionCallback)
        // 1024 * 1024 gives a 1,048,576-byte HTTP cache under the app's cache directory.
        cache = Cache(cacheDir, 1024 * 1024)
        operator = AbmFileOperator(this)
        // Fetches only when the operator reports it is not ready; shouldShowAbm stays false until
        // isAbmReady returns true.
        if (!operator.isAbmReady()) operator.fetchAbm()
        initAdMob()
    }


    override fun onDestroy() {
        // The Realm is closed only while still open, and the session is released before the
        // superclass teardown.
        if (!realm.isClosed) realm.close()
        mediaSession.release()
        super.onDestroy()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 22 is the one showFullscreenOrInterstitial uses to start
        // FullscreenActivity. The result intent and its PRG_ID_FULLSCREEN extra are asserted
        // non-null, and a missing PLAY_OR_DL reads as -1, which handlePlayOrDownload ignores.
        if (requestCode == 22) {
            val prgDataAsNonRealm = intent!!.getParcelableExtra<PrgDataAsNonRealm>("PRG_ID_FULLSCREEN")
            val playOrDl = intent.getIntExtra("PLAY_OR_DL", -1)
            handlePlayOrDownload(prgDataAsNonRealm!!, playOrDl)
        }
    }


    /**
     * Initializes the ads SDK with the account id from resources, then creates the interstitial
     * and starts loading its first ad, so interstitialAd is set before any onItemAction call.
     */
    fun initAdMob() {
        val accountId = getString(Util.getAdmobAccountId())
        val interstitialId = getString(Util.getAdmobInterstitialId())
        MobileAds.initialize(this, accountId)
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId(interstitialId)
        interstitialAd.loadAd(AdRequest.Builder().build())
    }


    abstract fun playProgram(prgDataAsNonRealm: PrgDataAsNonRealm)


    /**
     * Level 0 shows a long warning toast and level 1 a long success toast; any other level throws
     * IllegalArgumentException before anything is shown.
     */
    fun showToast(@StringRes errMsgRes: Int, level: Int) {
        val errMsg = getString(errMsgRes)
        val toast: Toast
        when (level) {
            0 -> toast = Toasty.warning(this, errMsg, Toast.LENGTH_LONG, true)
            1 -> toast = Toasty.success(this, errMsg, Toast.LENGTH_LONG, true)
            else -> throw IllegalArgumentException("param level is wrong: $level")
        }
        toast.show()
    }


    override fun onItemAction(prgDataAsNonRealm: PrgDataAsNonRealm,
                              playOrDl: Int) {
        // downloads by users who first installed before version 49 skip the ads
        val firstInstallVer = pref.getInt("first_install_ver", 0)
        if (playOrDl == 1 && firstInstallVer < 49) {
            handlePlayOrDownload(prgDataAsNonRealm, playOrDl)
            return
        }

        // The counter rises only after the early return above, so pre-49 downloads do not count
        // toward Util.shouldShowAd.
        requestCount++
        if (shouldShowAbm()) {
            // ABM route: once shouldShowAbm holds, the ad is forced whether or not the
            // interstitial has loaded, and the notice dialog comes first only for users that
            // shouldShowAdNotification selects.
            if (shouldShowAdNotification()) {
                showAdNtfDialog(prgDataAsNonRealm, playOrDl, true)
            } else {
                showFullscreenOrInterstitial(prgDataAsNonRealm, playOrDl, true)
            }
        } else {
            // The interstitial route needs both a loaded ad and Util.shouldShowAd agreeing for
            // this count; otherwise a fresh load is requested for next time and the item proceeds
            // at once.
            if (interstitialAd.isLoaded && Util.shouldShowAd(requestCount)) {
                if (shouldShowAdNotification()) {
                    showAdNtfDialog(prgDataAsNonRealm, playOrDl, false)
                } else {
                    showFullscreenOrInterstitial(prgDataAsNonRealm, playOrDl, false)
                }
            } else {
                interstitialAd.loadAd(AdRequest.Builder().build())
                handlePlayOrDownload(prgDataAsNonRealm, playOrDl)
            }
        }
    }


    /**
     * The notice shown before an ad. OK stores the checkbox state under show_ad_ntf, so ticking it
     * makes shouldShowAdNotification false from then on, and then continues to the ad. The
     * negative button only dismisses, so the item is then neither played nor downloaded.
     */
    private fun showAdNtfDialog(
            prgDataAsNonRealm: PrgDataAsNonRealm,
            playOrDl: Int,
            forceAd: Boolean
    ): MaterialDialog {
        val dialog = MaterialDialog(this)
        dialog.title(2131820575)
        dialog.message(2131820574)
        dialog.positiveButton(android.R.string.ok) {
            val preferences = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean("show_ad_ntf", it.isCheckPromptChecked())
            editor.apply()
            showFullscreenOrInterstitial(prgDataAsNonRealm, playOrDl, forceAd)
        }
        // The listener is empty because the checkbox state is read in the OK callback through
        // isCheckPromptChecked.
        dialog.checkBoxPrompt(2131820666) { }
        dialog.negativeButton(2131820654)
        val colorControlActivated = ContextCompat.getColor(this, 2131099703)
        val colorOnSurface = ContextCompat.getColor(this, 2131099902)
        // Order matters: ColorStateList takes the first matching state, and the empty array
        // matches every state, so it must follow state_checked to act as the unchecked colour.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(colorControlActivated, colorOnSurface)
        val checkbox = dialog.view.findViewById(R.id.md_checkbox_prompt) as AppCompatCheckBox
        checkbox.setButtonTintList(ColorStateList(states, colors))
        dialog.show()
        return dialog
    }


    /**
     * True only for users whose first install version is 55 or later and who have not ticked the
     * prompt; a missing version reads as -1 and never qualifies.
     */
    private fun shouldShowAdNotification(): Boolean {
        val firstInstallVer = pref.getInt("first_install_ver", -1)
        val showAdNtf = pref.getBoolean("show_ad_ntf", false)
        return firstInstallVer >= 55 && !showAdNtf
    }


    private fun showFullscreenOrInterstitial(prgDataAsNonRealm: PrgDataAsNonRealm, playOrDl: Int, forceAd: Boolean) {
        // Re-evaluated here rather than taken from the caller, so the hour, day and preferences at
        // this moment pick the route.
        if (shouldShowAbm()) {
            val intent = Intent(this, FullscreenActivity::class.java)
                    .putExtra("prgDataAsNonRealm", prgDataAsNonRealm as Parcelable)
                    .putExtra("playOrDl", playOrDl)
                    .putExtra("storeUrl", operator.abmUrl)
            // The result comes back to onActivityResult under request code 22.
            startActivityForResult(intent, 22)
        } else {
            val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // getStreamMinVolume exists only from API 28.
            val streamMin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
            } else 0
            // For example, volume 7 with max 15 and min 0 gives a ratio of about 0.467, and with
            // min 1 a ratio of about 0.429. Below API 28 the minimum is taken as 0.
            val ratio = (streamVolume - streamMin).toFloat() / (streamMax - streamMin)
            // Sets the ad's volume to the music stream's position within its range.
            MobileAds.setAppVolume(ratio)

            // The listener is replaced on every show and captures this item, so closing the ad
            // starts loading the next one and then carries on with this item.
            interstitialAd.setAdListener(object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    interstitialAd.loadAd(AdRequest.Builder().build())
                    handlePlayOrDownload(prgDataAsNonRealm, playOrDl)
                }


                // The failure is only logged; nothing here plays or downloads the item.
                override fun onAdFailedToLoad(i: Int) {
                    super.onAdFailedToLoad(i)
                    Logger.logThrowable(Throwable("onAdFailedToLoad i: $i"))
                }
            })
            interstitialAd.show()
        }
    }


    /**
     * 0 plays through the subclass's playProgram. 1 posts a RxBusPrgIdAndPlayMode for the
     * program's unique id, with play mode 4, as RxBus event 4. Any other value, such as -1 from a
     * missing extra, does nothing.
     */
    private fun handlePlayOrDownload(prgDataAsNonRealm: PrgDataAsNonRealm, playOrDl: Int) {
        when (playOrDl) {
            0 -> playProgram(prgDataAsNonRealm)
            1 -> {
                val itemModel = RxBusPrgIdAndPlayMode(prgDataAsNonRealm.uniqueId)
                itemModel.playMode = 4
                RxBus.post(4, itemModel)
            }
        }
    }


    /**
     * Replaces whatever is in the sheet container with a new BtmSheetFragment tagged by its class
     * name; commit runs asynchronously, so btmSheetFragment may return null until the transaction
     * executes.
     */
    protected fun showBtmSheet() {
        val instance = BtmSheetFragment.newInstance()
        val className = Util.getFragmentClassName(instance)
        supportFragmentManager.beginTransaction().replace(R.id.container_btm_sheet, instance, className).commit()
    }


    /**
     * Assigned in setupBtmSheet, which must run after the layout holding container_btm_sheet is
     * set and before this field is read.
     */
    protected lateinit var sheetBehavior: BottomSheetBehavior<View>

    /** The player sheet starts hidden; its state and slide are handed to BtmSheetFragment. */
    protected fun setupBtmSheet() {
        sheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.container_btm_sheet))
        // The sheet must be hideable for the hidden state set next to be accepted.
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Events that arrive before the fragment has a view are dropped by the null-safe
                // call.
                btmSheetFragment()?.setPlayState(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Between hidden and collapsed the offset is negative; the sheet reads 0 to 1.
                sheetSlideRatio = Math.max(slideOffset, 0f)
                btmSheetFragment()?.onSlide(sheetSlideRatio)
            }
        })
    }

    /** The player sheet's fragment once its view exists. */
    protected fun btmSheetFragment() =
            (supportFragmentManager.findFragmentById(R.id.container_btm_sheet) as? BtmSheetFragment)?.takeIf { it.view != null }


    /**
     * Picks a warning message by exception type: socket timeouts and security exceptions have
     * their own messages, an HttpChainException supplies one in subCode unless that is -1, and
     * other types keep the default. A null exception shows nothing.
     */
    protected fun showErrorToast(e: Exception?) {
        var errMsgRes = 2131820687
        if (e != null) {
            if (e is SocketTimeoutException) {
                errMsgRes = 2131820683
            } else if (e is SecurityException) {
                errMsgRes = 2131820686
            } else if (e is HttpChainException) {
                // subCode is passed straight to getString as a string resource id.
                if (e.subCode != -1) errMsgRes = e.subCode
            }
            showToast(errMsgRes, 0)
        }
    }


    /**
     * Every condition must hold: SHOW_ABM in remote config equals 1, the stored area code is not
     * 13 or 27 (no area reads as -1 and passes), fewer than 4 clicks and 6 shows are stored, the
     * operator is ready, it is out of hours, and a day has passed since the last display.
     */
    fun shouldShowAbm(): Boolean {
        val area = Util.getRealmArea(realm)
        val areaCode = area?.areaCode ?: -1

        val instance = Calendar.getInstance()
        val hour = instance.get(Calendar.HOUR_OF_DAY)
        val dayOfWeek = instance.get(Calendar.DAY_OF_WEEK)
        // hour > 18 means from 19:00 on, so a Wednesday at 18:30 fails while 19:05, 08:59 or any
        // time on a weekend passes; the device's default time zone is used.
        val isOutOfHrs = hour < 9 || hour > 18 || dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY

        // A missing timestamp reads as 0, so the first check always passes the daily test; this
        // class reads these counters and the timestamp but never writes them.
        val lastDisplayTime = pref.getLong("last_abm_display_timemills", 0L)
        val clickCount = pref.getInt("abm_click_count", 0)
        val showCount = pref.getInt("show_count", 0)
        val currentTimeMills = Calendar.getInstance().timeInMillis
        // at most one display per day
        val isDailyRefresh = currentTimeMills - lastDisplayTime > TimeUnit.DAYS.toMillis(1)
        val showAbmFlg = FirebaseRemoteConfig.getInstance().getLong("SHOW_ABM") == 1L
        // areas 13 and 27 never get the ABM ad
        return (showAbmFlg
                && areaCode != 13
                && areaCode != 27
                && clickCount < 4
                && showCount < 6
                && operator.isAbmReady()
                && isOutOfHrs
                && isDailyRefresh)
    }


    /**
     * When Util reports debugging or enabled adb, shows a dialog that cannot be cancelled by back
     * or an outside touch and whose only button finishes the activity, and returns true; otherwise
     * it returns false and shows nothing.
     */
    protected fun showHackingRejectDialog(): Boolean {
        if (Util.isDebugging() || Util.isAdbEnabled(this)) {
            val dialog = MaterialDialog(this)
            dialog.message(2131820669)
            dialog.cancelOnTouchOutside(false)
            dialog.cancelable(false)
            dialog.positiveButton(2131820665) { finish() }
            dialog.show()
            return true
        }
        return false
    }


    companion object {

        /**
         * Same level rules as the instance showToast, for callers that hold only a Context.
         */
        @JvmStatic
        fun showToast(context: Context, @StringRes errMsgRes: Int, level: Int) {
            val errMsg = context.getString(errMsgRes)
            val toast: Toast
            when (level) {
                0 -> toast = Toasty.warning(context, errMsg, Toast.LENGTH_LONG, true)
                1 -> toast = Toasty.success(context, errMsg, Toast.LENGTH_LONG, true)
                else -> throw IllegalArgumentException("param level is wrong: $level")
            }
            toast.show()
        }


        /**
         * The progress bar is GONE when alpha is exactly 1. Otherwise it copies a visibility
         * stored as an Int in the button's tag, and is VISIBLE only if that tag equals
         * View.VISIBLE. If either view is null, nothing changes.
         */
        protected fun updateProgressVisibility(dlButton: FloatingActionButton?, progressBar: ProgressBar?, alpha: Float) {
            if (progressBar != null && dlButton != null) {
                var i = View.GONE
                if (alpha != 1f) i = if (dlButton.tag is Int && dlButton.tag as Int == View.VISIBLE) View.VISIBLE else View.GONE
                progressBar.visibility = i
            }
        }


        /**
         * Resolves the theme's actionBarSize into pixels with the current display metrics, and
         * returns 0 when the theme does not define it.
         */
        protected fun getActionBarHeight(activity: Activity): Int {
            var actionBarHeight = 0
            val tv = TypedValue()
            if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight =
                        TypedValue.complexToDimensionPixelSize(tv.data, activity.resources.displayMetrics)
            }
            return actionBarHeight
        }


        fun initMediaSession(activity: Activity, callback: MediaSessionCompat.Callback): MediaSessionCompat {
            // The session is tagged with the concrete subclass name. The playback state advertises
            // only play and play/pause, and the controller is attached to the activity so media
            // buttons reach the callback. The activity releases the session when it is destroyed.
            val mediaSession = MediaSessionCompat(activity, activity.javaClass.simpleName)
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            mediaSession.setMediaButtonReceiver(null)
            mediaSession.setPlaybackState(PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE).build())
            mediaSession.setCallback(callback)
            MediaControllerCompat.setMediaController(activity, MediaControllerCompat(activity, mediaSession))
            return mediaSession
        }


        /**
         * Play, pause and stop all post the same event 9, so a receiver cannot tell them apart.
         * Skip next, skip previous, rewind and fast forward post 16, 15, 14 and 13.
         */
        fun createSessionCallback(): MediaSessionCompat.Callback {
            return object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    RxBus.post(9, RxBusObj())
                }


                override fun onPause() {
                    RxBus.post(9, RxBusObj())
                }


                override fun onStop() {
                    RxBus.post(9, RxBusObj())
                }


                override fun onSkipToNext() {
                    RxBus.post(16, RxBusObj())
                }


                override fun onSkipToPrevious() {
                    RxBus.post(15, RxBusObj())
                }


                override fun onRewind() {
                    RxBus.post(14, RxBusObj())
                }


                override fun onFastForward() {
                    RxBus.post(13, RxBusObj())
                }
            }
        }
    }
}
