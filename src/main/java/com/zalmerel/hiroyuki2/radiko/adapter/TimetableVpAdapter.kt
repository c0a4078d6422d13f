/*
 * Builds one swipeable page per broadcast station, each showing that station's programme list for
 * the day in ymd. When a page is created, the timetable XML is read from a shared-preferences
 * cache or fetched through SimpleProgramClient. It is then parsed with DOM into a PrgDataWrapper
 * and shown in a RecyclerView, scrolled to a starting programme. Each list gets a vertical bounce
 * decorator: its offsets rotate the top or bottom arrow, and its states go to the fragment. The
 * pages list must be filled through addPageData before the pager asks for its count, and
 * mIsRotated is one flag shared by every page's arrows.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PageData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.worker.SimpleProgramClient
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.abs
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Pages hold no state beyond their PageData entries; the views are inflated anew on each
 * instantiateItem and torn down in destroyItem.
 */
class TimetableVpAdapter(
        private val mFragment: TimetableFragment,
        private val mIsCompact: Boolean,
        private val mIsDualPane: Boolean,
        private val mScrollListener: RecyclerView.OnScrollListener,
        target: Int,
        private val ymd: String
) : PagerAdapter() {

    /**
     * 地域コードを必要とするのでStIdAndRegionIdクラスのリストを返す
     *
     * @return 放送局IDと地域IDのクラスのリスト
     */
    val stationRegions: List<StIdAndRegionId>
        get() {
            // Built fresh on every read, in page order; a page whose regionId is null makes the
            // `!!` throw, so every page must carry a region here.
            val stRegionIds = ArrayList<StIdAndRegionId>()
            for (pageData in pages) {
                val stationId = pageData.stationId
                val regionId = pageData.regionId!!
                stRegionIds.add(StIdAndRegionId(stationId, regionId))
            }
            return stRegionIds
        }

    /**
     * The fragment must already be attached when the adapter is constructed, or this `!!` throws.
     */
    private val mContext: Context = mFragment.context!!
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Index in this list is the pager position, used by instantiateItem, destroyItem, getPageTitle
     * and indexOfPageId alike.
     */
    val pages = ArrayList<PageData>()
    private val mItemSize: Int = mFragment.resources.getDimensionPixelSize(R.dimen.vertical_listview_normal_height)
    private val mPresenter: SimplePresenter = SimplePresenter(mContext)
    /**
     * When true, instantiateItem zeroes the bottom padding of each page view.
     */
    var isPadded = mPresenter.shouldHideBottomPadding()
    // 矢印回転をする範囲
    private val mRotationRange: Int = mFragment.resources.getDimensionPixelSize(R.dimen.rotate_arrow_range)
    private val mTopOffset = mFragment.resources.getDimensionPixelOffset(R.dimen.vertical_listview_top_offset)
    // 矢印を回転させる判断をする位置
    private val mRotationStart = mTopOffset + mItemSize / 2
    /**
     * Once set, rotateArrow pins every arrow at 180 degrees regardless of offset.
     */
    var mIsRotated = false
    var mTarget: Int

    /**
     * Only the value 3 gives 2900, which loadTimetable treats as scroll to the last programme;
     * every other input gives 500, passed to findNearestIndex.
     */
    init {
        mTarget = when (target) {
            0 -> 500
            1 -> 500
            3 -> 2900
            else -> 500
        }
    }

    /**
     * Each element must be a String or a StIdAndRegionId. Any other type throws, but elements
     * before it stay added, and an empty list adds nothing.
     */
    fun addPageData(stationAreaList: List<*>) {
        for (stationAreaItem in stationAreaList) {
            val stationData: PageData
            if (stationAreaItem is String) {
                stationData = PageData(stationAreaItem)
            } else if (stationAreaItem is StIdAndRegionId) {
                stationData = PageData(stationAreaItem)
            } else {
                throw IllegalArgumentException("{areaList} is wrong instance")
            }
            pages.add(stationData)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pagerView = mInflater.inflate(R.layout.vp_item_timetable, container, false)
        // Tagging with the position key lets other code find this page's view inside the pager.
        pagerView.tag = Util.pageKey(position)
        // 下のpaddingを消す
        if (isPadded) {
            pagerView.setPadding(
                    pagerView.paddingLeft, pagerView.paddingTop, pagerView.paddingRight, 0
            )
        }

        val loadingLl = pagerView.findViewById<View>(R.id.loading_ll)
        loadingLl.visibility = View.VISIBLE
        val robotLl = pagerView.findViewById<View>(R.id.robot_ll)

        val page = pages[position]
        val stationId = page.stationId
        val prefs = container.context.getSharedPreferences("pref_prg_radiko", 0)
        // The cache holds one entry per station and date, so a new ymd misses the cache and
        // triggers a fresh request.
        val key = stationId + "_" + ymd
        val savedXml = prefs.getString(key, null)
        // ymdで日付が変わったと判断する
        if (savedXml == null) {
            // The page view is returned before the request finishes, with the loading view visible
            // until a callback swaps it.
            val client = SimpleProgramClient(mFragment, stationId, ymd,
                    object : SimpleProgramClient.ISimpleProgramClient {
                        override fun onSuccess(xml: String) {
                            loadTimetable(pagerView, page, xml, position)
                            // 番組情報をprefに保存する
                            val editor = prefs.edit()
                            editor.putString(key, xml).apply()
                            editor.apply()
                        }

                        override fun onError(e: Exception?) {
                            // A null error is replaced by a plain Exception so the logger always
                            // gets a throwable.
                            Logger.logThrowable(e ?: Exception())
                            showRobotView(loadingLl, robotLl)
                        }
                    })
            // The client is kept on the page data, and destroyItem calls the page's release.
            page.programClient = client
            client.requestProgram()
        } else {
            // A cached XML is shown synchronously, without any network call.
            loadTimetable(pagerView, page, savedXml, position)
        }
        container.addView(pagerView)
        return pagerView
    }

    /**
     * 番組表の取得が完了時の処理
     */
    private fun loadTimetable(pagerView: View, page: PageData, xml: String, position: Int) {

        // All views are looked up again from pagerView, so this works from both the cached path
        // and the asynchronous callback.
        val arrowDownTop = pagerView.findViewById<ImageView>(R.id.arrow_down)
        val arrowDownBottom = pagerView.findViewById<ImageView>(R.id.arrow_down_b)
        val rv = pagerView.findViewById<RecyclerView>(R.id.rv)
        val loadingLl = pagerView.findViewById<View>(R.id.loading_ll)
        val robotLl = pagerView.findViewById<View>(R.id.robot_ll)
        val vpCont = pagerView.findViewById<View>(R.id.vp_cont)

        val doc: Document
        // Any parse failure logs, shows the robot view and returns, leaving the list hidden and no
        // decorator attached.
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            val builder = dbf.newDocumentBuilder()
            doc = builder.parse(InputSource(StringReader(xml)))
        } catch (e: ParserConfigurationException) {
            Logger.logThrowable(e)
            showRobotView(loadingLl, robotLl)
            return
        } catch (e: IOException) {
            Logger.logThrowable(e)
            showRobotView(loadingLl, robotLl)
            return
        } catch (e: SAXException) {
            Logger.logThrowable(e)
            showRobotView(loadingLl, robotLl)
            return
        }

        val stationId = page.stationId
        // The wrapper is stored on the page after setup, so other code reading page.prgData sees
        // it only after a successful parse.
        val prgDataWrapper = PrgDataWrapper(doc.documentElement, stationId)
        val timetableRvAdapter = TimetableRvAdapter(
                pagerView.context, mFragment, prgDataWrapper, stationId, position
        )
        timetableRvAdapter.setCompact(true)
        rv.adapter = timetableRvAdapter
        rv.layoutManager = LinearLayoutManager(pagerView.context)
        // チラつきを消す
        val animator = rv.itemAnimator as DefaultItemAnimator?
        animator?.supportsChangeAnimations = false
        val target = mTarget
        val index: Int
        // For example, with mTarget 2900 and 20 programmes, index is 19; with 500 the wrapper
        // picks the nearest entry.
        if (target == 2900) {
            index = timetableRvAdapter.getProgramCount() - 1
        } else {
            index = prgDataWrapper.findNearestIndex(target)
        }
        rv.scrollToPosition(index)

        // The same listener object is shared by every page and removed again in destroyItem.
        rv.addOnScrollListener(mScrollListener)
        // Positive offsets come from pulling past the top and turn the top arrow; negative ones
        // turn the bottom arrow using their absolute value.
        val osda = ScrollDecoratorAdapter(rv)
        val decorator = VerticalOverScrollBounceEffectDecorator(osda)
        // デコレータができてから追加
        decorator.setOverScrollUpdateListener { decor, state, offset ->
            if (offset > 0) {
                rotateArrow(arrowDownTop, offset)
            } else if (offset < 0) {
                rotateArrow(arrowDownBottom, abs(offset))
            }
        }
        // The fragment receives the bounce state changes for every page.
        decorator.setOverScrollStateListener(mFragment)
        page.overScrollDecorator = decorator
        page.prgData = prgDataWrapper
        // 読み込み中の表示を消して番組表を表示する
        showContentView(loadingLl, vpCont)
        // Skipped when the fragment is detached, since the callback can arrive after that.
        val activity = mFragment.activity
        if (activity != null) {
            (activity as MainActivity).shouldShowAbm()
        }
    }

    /**
     * オーバスクロールに合わせて矢印を回す
     *
     * @param arrow  矢印のビュー
     * @param offset オーバスクロールのオフセット
     */
    private fun rotateArrow(arrow: ImageView, offset: Float) {
        // Say mRotationStart is 100 and mRotationRange 50: offset 90 gives 0, offset 125 gives 90
        // degrees, and offset 160 gives 180, clamped, and also sets mIsRotated.
        var degree: Float
        if (mIsRotated) {
            degree = 180f
        } else if (offset > mRotationStart) {
            degree = 180f * (offset - mRotationStart) / mRotationRange
            if (degree > 180) {
                degree = 180f
            }
        } else {
            degree = 0f
        }
        arrow.rotation = degree
        // The flag is set only past the full range, so the arrow must reach 180 degrees before it
        // latches.
        if (offset > mRotationStart + mRotationRange) {
            mIsRotated = true
        }
    }

    /**
     * instantiateItem returns the page view itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Expects obj to be the view produced by instantiateItem.
        val verticalListView = (obj as View).findViewById<RecyclerView>(R.id.rv)
        verticalListView.removeOnScrollListener(mScrollListener)
        // Uses the position to reach the PageData, so pages must not be reordered while views are
        // alive.
        pages[position].release()
        container.removeView(obj)
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * The station ID itself serves as the tab title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return pages[position].stationId
    }

    private fun showRobotView(loadingLl: View, robotLl: View) {
        loadingLl.visibility = View.GONE
        robotLl.visibility = View.VISIBLE
    }

    private fun showContentView(loadingLl: View, vpCont: View) {
        loadingLl.visibility = View.GONE
        vpCont.visibility = View.VISIBLE
    }

    /**
     * オーバスクロールが上か下かどうかの条件を持つクラス
     */
    private inner class ScrollDecoratorAdapter(private val mRecyclerView: RecyclerView) : IOverScrollDecoratorAdapter {

        override fun getView(): View? {
            return mRecyclerView
        }

        /**
         * Bouncing at the top is allowed only when the list is at its top and the fragment is not
         * at day offset 0.
         */
        override fun isInAbsoluteStart(): Boolean = !mRecyclerView.canScrollVertically(-1) && mFragment.dayOffset != 0

        /**
         * Bouncing at the bottom is allowed only when the list is at its end and the day offset is
         * below MAX_DAY_OFFSET.
         */
        override fun isInAbsoluteEnd(): Boolean = !mRecyclerView.canScrollVertically(1) && mFragment.dayOffset != TimetableFragment.MAX_DAY_OFFSET
    }

    /**
     * 指定の局のpager viewのposionを返す
     *
     * @param pageId 放送局ID
     * @return 放送局のpager viewのポジション
     */
    fun indexOfPageId(pageId: String): Int {
        // Returns the first matching position, or -1 when no page has that station ID.
        val size = pages.size
        for (i in 0 until size) {
            if (pages[i].stationId == pageId) return i
        }
        return -1
    }
}
