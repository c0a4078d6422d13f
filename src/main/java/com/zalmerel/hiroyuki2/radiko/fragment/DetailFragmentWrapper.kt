/*
 * Abstract base fragment for the detail screen. It loads a station logo into the host
 * DetailActivity with Picasso and switches between the logo and an error or alternate panel. It
 * receives program-status events from RxBus and passes them to subclasses. Download requests go
 * through a storage-permission check before they reach RvBtnToServiceBridge. onAttach must load
 * colors, drawables and sizes before onCreate tints them and builds the placeholder. onResume and
 * onPause pair the RxBus and PlayBack registrations, and onDestroy closes the Realm opened in
 * onCreate.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.adapter.DetailVpAdapter
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.functions.Consumer
import io.realm.Realm

/**
 * DetailFragmentのラッパク抽象クラス
 */
abstract class DetailFragmentWrapper : RxFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    RvBtnToServiceBridge.IRvBtnToServiceBridgeForFragment, DetailVpAdapter.IDetailVpAdapter, Callback {

    /*------------------------Properties -----------------------------*/

    /*バックグラウンドリソース*/
    private var backgroundColor: Int = 0

    /*ベースカラー*/
    private var tintColor: Int = 0

    /*局ロゴをダウンロードできなかった際のアイコン*/
    private var infoIcon: Drawable? = null

    /*代替表示用のアイコン*/
    private var alternateIcon: Drawable? = null

    /*ダウンロードできないテキスト*/
    private lateinit var defaultText: String

    private lateinit var alternateText: String

    /*画像のサイズ(px)*/
    protected var imageSize: Int = 0
        private set

    /*ロード中に表示するColorDrawable*/
    private var placeholder: Drawable? = null

    /*Permissionリスナー*/
    private var permissionListener: PermissionListener? = null

    /**
     * Created in onAttach and cleared in onDetach, so onResume and onPause can only dereference it
     * with !! while the fragment is attached.
     */
    private var playBack: PlayBack? = null

    /**
     * Supplies the logo URL when the playback preference changes; it has the same attach-to-detach
     * lifetime as playBack.
     */
    private var presenter: SimplePresenter? = null

    /**
     * Set by loadPrgData from a Realm lookup, so it is null when no program matches the given id.
     */
    var prgData: PrgData? = null

    /*Realmオブジェクト*/
    protected var realm: Realm? = null
        /**
         * Opened in onCreate and closed in onDestroy; ensureRealm is the checked accessor for
         * callers that need a non-null instance.
         */
        private set


    /*------------------------Class Methods -----------------------------*/

    /**
     * ビューをバインドする
     * @param view FragmentのView
     */
    abstract override fun onDownloadClick(view: View)

    /**
     * リスナーをセットする
     * @param view FragmentのView
     */
    abstract override fun onPlayClick(view: View)


    /**
     * com.squareup.picasso.Callbackの実装
     */
    override fun onSuccess() {
        // Picasso calls this after the logo reaches logoView, so the logo is shown and any earlier
        // error panel is hidden.
        showContentView()
    }


    /**
     * com.squareup.picasso.Callbackの実装
     */
    override fun onError(e: java.lang.Exception) {
        Logger.logThrowable(e)
        // The load can finish after the fragment has detached, so the fallback panel is only drawn
        // while an activity exists.
        if (activity != null) {
            showDefault()
        }
    }


    private fun showContentView() {
        // The safe cast makes this a no-op when the host is not a DetailActivity or the fragment
        // is detached.
        val activity = activity as? DetailActivity
        if (activity != null) {
            activity.logoView.visibility = View.VISIBLE
            activity.errorLayout.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        realm = Realm.getDefaultInstance()

        // These drawables are loaded in onAttach, which runs before onCreate, so the !! holds.
        // Tinting here recolors the shared drawable instances used later by showDefault and
        // showAlternate.
        infoIcon!!.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        alternateIcon!!.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        placeholder = ColorDrawable(backgroundColor)
    }

    override fun onAttach(context: Context) {
        playBack = PlayBack(context)
        presenter = SimplePresenter(context)

        // Resources are read before super.onAttach so they are ready when onCreate runs.
        backgroundColor =
                ContextCompat.getColor(context, R.color.common_google_signin_btn_text_light_disabled)

        tintColor = ContextCompat.getColor(context, android.R.color.tab_indicator_text)

        infoIcon = context.getDrawable(R.drawable.ic_info_outline_white_48dp)
        alternateIcon = context.getDrawable(R.drawable.loading_with_time_white_48x48)
        defaultText = context.getString(R.string.cannot_download_logo)
        alternateText = context.getString(R.string.alternate_message)
        imageSize = context.resources.getDimensionPixelSize(R.dimen.itemImageSize)
        super.onAttach(context)
    }

    override fun onResume() {
        // The subscription is keyed by this fragment, which lets RxBus.unsubscribe(this) in
        // onPause remove it; each event is passed to handlePrgStatus.
        RxBus.subscribe(3, this, Consumer { o -> handlePrgStatus(o) })
        playBack!!.registerListener(this)
        super.onResume()
    }

    override fun onPause() {
        RxBus.unsubscribe(this)
        // Releases what registerListener set up in onResume, keeping the two calls paired across
        // each resume/pause cycle.
        playBack!!.release()
        super.onPause()
    }


    override fun onDetach() {
        playBack = null
        presenter = null
        super.onDetach()
    }

    override fun onDestroy() {
        // The isClosed check avoids a second close on a Realm that was already closed elsewhere.
        if (!realm!!.isClosed) {
            realm!!.close()
        }
        permissionListener = null
        super.onDestroy()
    }


    /**
     * RxBusから局IDと番組IDを受け取る
     * @param o RxBusPrgStIdsオブジェクト
     */
    private fun handlePrgStatus(o: Any) {
        // The cast throws ClassCastException if anything other than RxBusPrgStIds arrives on this
        // subscription.
        o as RxBusPrgStIds
        updatePrgStatus(o.stationId, o.prgId)
    }


    /**
     * RxBusで受け取った局ID・番組IDを処理する
     * @param stationId 局ID
     * @param prgId 番組ID
     */
    abstract fun updatePrgStatus(stationId: String, prgId: Long)


    /**
     * コンテントイメージを読み込み表示する
     * @param url 局ロゴのURL
     */
    fun loadImage(url: String?) {
        if (activity != null) {
            // placeholder!! requires onCreate to have run. Passing this as the callback sends the
            // result to onSuccess or onError.
            Picasso.get()
                .load(url)
                .placeholder(placeholder!!)
                .into((activity as DetailActivity).logoView, this)
        }
    }


    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Only the playback preference key reloads the logo; every other key is ignored.
        when(key){
            "PREF_FILE_PLAYBACK_GSON" -> loadImage(presenter!!.retrieveLogoUrl())
        }
    }

    /**
     * 局ロゴをダウンロードできないときの表示
     */
    private fun showDefault() {
        if (activity == null) return
        // Unlike showContentView, this cast is not safe-cast and throws if the host is not a
        // DetailActivity.
        val activity = activity as DetailActivity
        activity.logoView.visibility = View.GONE
        activity.errorIconView.setImageDrawable(infoIcon)
        activity.errorTextView.setText(R.string.cannot_download_logo)
        activity.errorLayout.visibility = View.VISIBLE
    }


    /**
     * Same layout switch as showDefault, but with the alternate icon and message instead of the
     * download-failure ones.
     */
    fun showAlternate() {
        if (activity == null) return
        val activity = activity as DetailActivity
        activity.logoView.visibility = View.GONE
        activity.errorIconView.setImageDrawable(alternateIcon)
        activity.errorTextView.setText(R.string.alternate_message)
        activity.errorLayout.visibility = View.VISIBLE
    }

    /**
     * ユーザーの状態に応じてUIを有効化、無効化する
     */
    protected abstract fun setLoading(status: Boolean)

    /**
     * PrgDataをセットする
     * @param stationId 局ID
     * @param prgId 番組ID
     */
    fun loadPrgData(stationId: String, prgId: Long) {
        Logger.logMessage("stationId", stationId, "prgId", prgId)
        // prgData becomes null when the id is not found; the activity is still asked to
        // re-evaluate shouldShowAbm.
        prgData = Util.findProgramById(realm, prgId)
        val activity = activity as? DetailActivity
        if (activity != null) {
            activity.shouldShowAbm()
        }
    }

    /**
     * 局が切り替わったときにAbmの表示を更新し、メッセージを表示する
     * @param stationId 局ID
     * @param prgId 番組ID
     */
    override fun updateStation(stationId: String, prgId: Long) {
        Logger.logMessage("stationId", stationId, "prgId", prgId)
        val activity = activity as? DetailActivity
        if (activity != null) {
            activity.shouldShowAbm()
            activity.showToast(R.string.switching_station, 1)
        }
    }

    /**
     * 返却されたPrgDataについてストレージのPermissionを確認する
     * @param requestCode リクエストされたコード
     * @param resultCode 返却されたコード
     * @param data リクエストされたデータ
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 17 matches the target code set on PermissionDialogFragment in onPermissionDenied,
        // so a positive dialog result restarts the permission check with the PrgData the dialog
        // returns. data!! throws if the result has no intent.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            val prgData = data!!.getSerializableExtra("PRG_DATA") as PrgData
            askStoragePermission(prgData)
        }
    }

    /**
     * Hands the field to Util.ensureRealm and then asserts it is non-null; it throws if realm was
     * never assigned.
     */
    fun ensureRealm():Realm {
        Util.ensureRealm(realm)
        return realm!!
    }

    /**
     * Permissionのリクエスト
     */
    private fun askStoragePermission(prgData: PrgData) {
        /*リスナーを定義*/
        permissionListener = object : PermissionListener {
            // The listener is kept in a field until onDestroy and captures prgData for whichever
            // callback fires.
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                if (activity != null) {
                    val errorRes = Util.getStorageErrorRes()
                    // An errorRes of -1 means no storage problem, so the download starts; any
                    // other value is shown as a toast message.
                    if (errorRes == -1) {

                        RvBtnToServiceBridge(this@DetailFragmentWrapper, prgData).onDlButtonClick()
                    } else {
                        (activity as DetailActivity).showToast(errorRes, 0)
                    }
                }
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                // Without a FragmentManager the denial is dropped silently and no dialog is shown.
                val fm = fragmentManager
                if (fm != null) {
                    val df: DialogFragment = PermissionDialogFragment.newInstance(prgDataCloned = prgData)
                    df.setTargetFragment(this@DetailFragmentWrapper, 17)
                    Util.showDialogOnce(fm, df, "18")
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permission: PermissionRequest,
                token: PermissionToken
            ) {
                // Continuing the request makes the system prompt appear again instead of a custom
                // rationale.
                token.continuePermissionRequest()
            }
        }

        if (activity != null) {
            // Dexter needs an activity, so nothing is requested once the fragment has detached.
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(permissionListener)
                    .withErrorListener { error -> Logger.logThrowable(Throwable(error.toString())) }
                    .check()
        }
    }

    /**
     * PrgDataの状態に応じてRvBtnToServiceBridgeを呼び出す
     */
    fun handlePrgAction(prgData: PrgData) {
        try {
            // copy() can throw CloneNotSupportedException, which is caught below. The copy, not
            // the argument, is what later calls receive.
            val prg = prgData.copy()
            val stored = Util.findProgramById(ensureRealm(), prg.readUniqueId())
            /*データベースに未登録、またはステータスが-10/-1の場合*/
            val context = context
            // A stored status of -10 or -1, or no stored row, takes the fresh-download branch. For
            // example, status 100 goes to the completed branch, and status 50 falls through to the
            // last branch.
            if (stored == null || stored.downloadStatus == -10 || stored.downloadStatus == -1) {
                if (activity != null) {
                    /*Preferenceの'外部ディレクトリへの保存'のステータスからPermissionが必要か判断する*/
                    val isFileOutputToExternal =
                        activity!!.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                            .getBoolean("file_output_to_external", false)

                    // When output goes to an external directory, the storage permission must be
                    // granted first; otherwise the bridge is called directly.
                    if (isFileOutputToExternal) {
                        askStoragePermission(prg)
                    } else {
                        RvBtnToServiceBridge(this, prg).onDlButtonClick()
                    }
                }
            } else if (stored.downloadStatus == 100) {
                /*内部ストレージに保存されていた場合、Permissionを確認せずに呼び出す*/
                if (context != null) {
                    // With status 100, a cache key outside internal storage needs the permission
                    // first. A null key or an internal path calls the bridge directly. A null
                    // context does nothing.
                    val fileUriString = stored.readCacheKey()
                    if (fileUriString != null) {
                        if (!Util.isInternalPath(context, fileUriString)) {
                            askStoragePermission(prg)
                            return
                        }
                    }
                    RvBtnToServiceBridge(this, prg).onDlButtonClick()
                }

            } else {
                /*それ以外の場合*/
                RvBtnToServiceBridge(this, prg).onDlButtonClick()
            }
        } catch (e: CloneNotSupportedException) {
            // A failed copy is logged and reported with a generic UI error toast when the host is
            // a DetailActivity.
            Logger.logThrowable(e)
            (activity as? DetailActivity)?.showToast(R.string.error_mes_on_ui, 0)
        }
    }
}
