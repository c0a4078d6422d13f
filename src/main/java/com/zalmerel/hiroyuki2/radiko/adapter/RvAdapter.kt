/*
 * Base adapter for Realm-backed program lists, built on RealmRecyclerViewAdapter with auto-update
 * enabled. It supplies the binding helpers its subclasses share: thumbnails through Picasso, the
 * title, a date-plus-station line, swipe state keyed by record id, and opening DetailActivity with
 * detached copies of the records. Construction fixes the result set that getData returns and takes
 * a Realm from the hosting fragment. LocalDlFragment and DlStatusFragment supply a Realm,
 * ShareFragment gets none, and any other fragment type is rejected. saveState and restoreState
 * carry the swipe open states through the fragment's Bundle.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.fragment.ShareFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Locale

abstract class RvAdapter(val fragment: Fragment,
                         data: RealmResults<PrgData>) : RealmRecyclerViewAdapter<RealmModel, RecyclerView.ViewHolder>(data as OrderedRealmCollection<RealmModel>, true) {
    /**
     * Fixed at construction; getData and therefore getItemId always read this collection.
     */
    private val results: RealmResults<PrgData>
    /**
     * Both formats use Locale.JAPAN and are handed to Util.reformatDate in bindTime.
     */
    private val dateFormat: SimpleDateFormat
    private val fullDateFormat: SimpleDateFormat
    // ViewBinderHelper for SwipeLayout
    private val viewBinderHelper = ViewBinderHelper()
    private val whiteDrawable = ColorDrawable(Color.WHITE)
    private val transparentDrawable = ColorDrawable(Color.TRANSPARENT)
    private val util = Util()
    val inflater: LayoutInflater
    private val accentColor: Int
    private var realm: Realm? = null

    /**
     * Returns the constructor's result set, cast to the RealmModel collection type the base
     * adapter expects.
     */
    override fun getData(): OrderedRealmCollection<RealmModel>? {
        return results as OrderedRealmCollection<RealmModel>
    }

    /**
     * The stable id is the record's unique id; a null record or null id gives 0L.
     */
    override fun getItemId(position: Int): Long {
        val data = getData()?.get(position) as PrgData?
        val uniqueId = data?.readUniqueId()
        return uniqueId ?: 0L
    }

    /**
     * Stores the open or closed state of every bound swipe row; pass the same Bundle to
     * restoreState when the view is recreated.
     */
    fun saveState(outState: Bundle) {
        viewBinderHelper.saveStates(outState)
    }

    fun restoreState(inState: Bundle) {
        viewBinderHelper.restoreStates(inState)
    }

    /**
     * A null URL shows white at once. Otherwise the image is transparent while loading and white
     * on error, and util is passed as Picasso's completion Callback.
     */
    fun loadThumbnail(iv: ImageView, s: String?) {
        if (s == null) {
            iv.setImageDrawable(whiteDrawable)
        } else {
            Picasso.get()
                    .load(s)
                    .placeholder(transparentDrawable)
                    .error(whiteDrawable)
                    .into(iv, util as Callback)
        }
    }

    /**
     * ViewBinderHelper keys rows by string, so the id is converted with toString.
     */
    fun bindSwipeId(root: SwipeRevealLayout, id: Long) {
        viewBinderHelper.bind(root, id.toString())
    }

    /**
     * Sends DetailActivity the position parsed from the tag, plus the list made by
     * realm.copyFromRealm(results). Nothing starts while the fragment has no context. Needs realm to be set,
     * which only LocalDlFragment and DlStatusFragment provide.
     */
    fun openDetail(view: View, results: RealmResults<PrgData>) {
        val tag = view.tag as String
        val pos = Util.parseRvPosIndex(tag)

        val realm = getRealm()
        // copyFromRealm makes unmanaged copies, which can be wrapped into the Intent, unlike live
        // Realm objects. The !! throws when realm is null, as it is under ShareFragment.
        val list = realm!!.copyFromRealm(results)
        if (fragment.context != null) {
            val context = fragment.context
            val appContext = context!!.applicationContext
            // Uses the application context; the extras carry the tapped index, the copied list and
            // the simple class name of the hosting fragment.
            val newActivityIntent = Intent(appContext, DetailActivity::class.java)
                    .putExtra("pos", pos)
                    .putExtra("dataWrapper", PrgDataWrapper(list))
                    .putExtra("fromFragment", fragment.javaClass.simpleName)
            fragment.startActivity(newActivityIntent)
        }
    }

    /**
     * Builds "<date>  <station>" with two spaces between them. If the station lookup throws, the
     * error and the record's start time are logged and only the date with its trailing spaces is
     * shown. A null date from reformatDate throws at the !!.
     */
    fun bindTime(timeTv: TextView, prgData: PrgData) {
        val uTime = Util.reformatDate(prgData, fullDateFormat, dateFormat)!!
        val builder = StringBuilder(uTime)
        builder.append("  ")
        try {
            val station = prgData.stationId
            val stationName = Util.getStationName(station)
            builder.append(stationName)
        } catch (e: Exception) {
            Logger.logThrowable(e)
            Logger.logMessage(TAG, prgData.stationId, prgData.readStartTimeLocal())
        }
        Util.setTextOrHide(timeTv, builder.toString())
    }

    /**
     * Util.ensureRealm receives the current value but cannot reassign this field, so the Realm
     * chosen in init is returned unchanged.
     */
    private fun getRealm(): Realm? {
        Util.ensureRealm(realm)
        return realm
    }

    /**
     * Holds the placeholder row's text and two images, filled by LocalRvAdapter.bindEmptyHolder.
     */
    class ViewHolderEmpty(v: View) : RecyclerView.ViewHolder(v) {
        val emptyText: TextView = v.findViewById(R.id.local_empty_tv)
        val emptyIcon: ImageView = v.findViewById(R.id.local_empty_iv)
        val emptyCircle: ImageView = v.findViewById(R.id.local_empty_circle)

    }

    companion object {
        private val TAG = "MANUAL_TAG: " + RvAdapter::class.java.simpleName
        /**
         * Util.setTextOrHide decides whether the title view is shown for this record's title.
         */
        fun bindTitle(prgData: PrgData, titleTv: TextView) {
            val title = prgData.readTitle()
            Util.setTextOrHide(titleTv, title)
        }
    }

    /**
     * The inflater and accent colour come from the fragment, and requireContext throws if it is
     * not attached.
     */
    init {
        results = data
        dateFormat = SimpleDateFormat("yy.MM.dd", Locale.JAPAN)
        fullDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
        inflater = fragment.getLayoutInflater()
        accentColor = ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent)

        // The Realm depends on the fragment's type; an unlisted type throws
        // IllegalArgumentException naming that class.
        if (fragment is LocalDlFragment) {
            realm = fragment.getRealm()
        } else if (fragment is DlStatusFragment) {
            realm = fragment.getRealm()
        } else {
            if (fragment is ShareFragment) {
                realm = null
            } else {
                throw IllegalArgumentException("Invalid Fragment; " + fragment.javaClass.simpleName)
            }
        }

        if (fragment is LocalDlFragment) {
            realm = fragment.getRealm()
        } else if (fragment is DlStatusFragment) {
            realm = fragment.getRealm()
        }
    }
}
