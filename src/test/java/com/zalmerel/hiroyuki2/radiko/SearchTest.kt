/*
 * Drives the main activity's toolbar search under Robolectric. openSearchBar marks the intro as
 * already seen and opens the search bar; it must run first in every test because it assigns the
 * lateinit activity that searchView and list look their views up in. submit sets a query and waits
 * on the SearchFragment's loading views. types and row then read the result list back through its
 * adapter. The tests cover typed suggestions, paging by scrolling to the load-more row, the filter
 * dialog, opening and playing a result's detail, and a query with no hits.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.DetailResultFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Job 10: search from the toolbar, with suggestions, paged results, filters and a result's detail. */
class SearchTest : AppTest() {

    /**
     * Assigned only by openSearchBar; reading searchView or list before that throws an
     * uninitialised-property error.
     */
    private lateinit var activity: MainActivity
    /**
     * Both are getters, so each read looks the view up again in the activity's current view tree
     * instead of holding a stale reference.
     */
    private val searchView get() = activity.findViewById<SearchView>(R.id.search_view)
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv)

    /** The launcher after its first run, with the search bar opened by its toolbar icon. */
    private fun openSearchBar() {
        // Storing the same install version the intro writes (see StartTest) makes setup treat this
        // as a later run, so the main screen stays in front.
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().putInt("first_install_ver", 63).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        activity.findViewById<View>(R.id.toolbar_search).performClick()
        // The search bar appears asynchronously after the click, so the state is polled with a
        // label for the failure message instead of asserted at once.
        waitFor(what = "the search bar") { searchView.visibility == View.VISIBLE }
    }

    /** Types and submits [query]; waits until SearchFragment has shown its results or its message. */
    private fun submit(query: String) {
        // Passing true submits the query as well as setting its text.
        searchView.setQuery(query, true)
        waitFor(what = "results of $query") {
            // takeIf keeps the condition false while another fragment, such as the timetable,
            // still holds the container.
            val view = activity.supportFragmentManager.findFragmentById(R.id.fragment_container).takeIf { it is SearchFragment }?.view
            // Either loading container gone counts as finished, which covers both a filled list
            // and the no-result message; a search that never ends makes waitFor fail with the
            // given label.
            view != null && (view.findViewById<View>(R.id.loading_fl).visibility == View.GONE || view.findViewById<View>(R.id.loading_ll).visibility == View.GONE)
        }
    }

    /** View types of the result list: 0 result, 1 date header, 2 load-more. */
    private fun types() = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    /** Texts of row [i] as the adapter binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun row(i: Int): List<String> {
        // The unchecked cast lets createViewHolder and bindViewHolder accept the adapter's own
        // holder type.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound off screen, so any position can be read without
        // scrolling; the tests read its first text as the title and its last as the station name.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        return texts(holder.itemView)
    }

    @Test
    fun typingSuggestsAndSubmitListsPastResultsPageByPage() {
        openSearchBar()
        // The SearchView's inner text field; its adapter holds the suggestions.
        val input = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchView.setQuery("ニュ", false)
        // Setting the query without submitting only triggers suggestions, which arrive
        // asynchronously.
        waitFor(what = "suggestions") { (input.adapter?.count ?: 0) > 0 }
        val suggestions = (0 until input.adapter.count).map { input.adapter.getItem(it) as String }
        // The full word must be offered, and every suggestion must contain the typed prefix.
        assertTrue(suggestions.toString(), "ニュース" in suggestions && suggestions.all { "ニュ" in it })
        // text cleared before its suggestions come: they never show
        searchView.setQuery("ニュー", false)
        searchView.setQuery("", false)
        // About two seconds of real time (100 steps of 20 ms), with the main looper drained each
        // step, so a late suggestion result would have landed before the count is checked.
        repeat(100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(0, input.adapter?.count ?: 0)

        submit("ニュース")
        // page 0: 50 hits, grouped under date headers, then the load-more row
        assertEquals(50, types().count { it == 0 })
        // The list opens with a date header and, while more pages remain, ends with the load-more
        // row.
        assertEquals(1, types().first())
        assertEquals(2, types().last())
        // indexOf(0) is the first result row, just after the leading header.
        val first = row(types().indexOf(0))
        assertTrue(first.toString(), first.any { "ニュース" in it })

        // pages counts loaded pages, starting with the one submit produced.
        var pages = 1
        // Scrolling to the last position reaches the load-more row, which requests the next page;
        // the loop ends when a page arrives without that row.
        while (types().last() == 2) {
            val before = types().count { it == 0 }
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            // The wait is on the result count growing, since the load-more row stays in place
            // while further pages remain.
            waitFor(what = "page ${pages + 1}") { types().count { it == 0 } > before }
            pages++
        }
        // the stand-in has 102 hits for a week: pages of 50, 50 and 2, the last one without load-more
        assertEquals(3, pages)
        assertEquals(102, types().count { it == 0 })
    }

    @Test
    fun filtersNarrowTheSearchToOneAreaAndDay() {
        openSearchBar()
        submit("ニュース")
        // Last text of every result row, collected into a set so that stations repeated across
        // days collapse; a lambda, so each call reads the list as it is at that moment.
        val names = { (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == 0 }.map { row(it).last() }.toSet() }
        assertTrue(names().toString(), "ABCラジオ" in names())

        // The filter entry is found by its tag on the search view.
        searchView.findViewWithTag<View>("MENU_CONFIG_TAG").performClick()
        waitFor(what = "the filter dialog") { activity.supportFragmentManager.findFragmentByTag("search_conf") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("search_conf") as DialogFragment).dialog as AlertDialog
        // The area is picked by its position in the spinner, so reordering the entries changes
        // which stations the assertion below must expect.
        dialog.findViewById<Spinner>(R.id.area_spinner)!!.setSelection(13)
        // the date lists start 7 days back; 6 is yesterday
        dialog.findViewById<Spinner>(R.id.start_spinner)!!.setSelection(6)
        // Start and end on the same entry limit the search to a single day.
        dialog.findViewById<Spinner>(R.id.end_spinner)!!.setSelection(6)
        // A filtered search installs a new adapter; waiting for a different adapter with items
        // keeps the old results from being read.
        val old = list.adapter
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "filtered results") { list.adapter != old && list.adapter!!.itemCount > 0 }

        assertEquals(setOf("TBSラジオ", "ニッポン放送", "TOKYO FM"), names())
        val yesterday = Util.getTokyoCalendar().apply { add(Calendar.DATE, -1) }
        val headers = (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == 1 }.map { row(it).single() }
        // Yesterday in Tokyo time, formatted the way the headers are, must be the one and only
        // header.
        assertEquals(listOf(Util.formatDateLabel(yesterday)), headers)
    }

    @Test
    fun resultOpensItsDetailWhosePlayButtonFetchesAndPlaysTheProgram() {
        openSearchBar()
        submit("ニュース")
        // the first result under the second date header: two headers before it in the list
        val position = types().withIndex().filter { it.value == 1 }[1].index + 1
        // The row's texts are read before the click, to compare with the stored program
        // afterwards.
        val shown = row(position)
        list.scrollToPosition(position)
        // Only a laid-out view holder can be clicked, so the list is scrolled and the holder
        // waited for.
        waitFor(what = "the result row") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.card).performClick()

        // The click only queues the DetailActivity start, so the intent is taken from the
        // application's shadow and the activity is built from it.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().visible().get()
        val fragment = detail.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is DetailResultFragment)
        // The detail pager holds only results, so the row's list position minus its two preceding
        // headers is the page it opens on: position 8 gives page 6.
        assertEquals(position - 2, fragment!!.requireView().findViewById<ViewPager>(R.id.vp).currentItem)

        val played = mutableListOf<RxBusPrgIdAndPlayMode>()
        // Subscribing on bus 4 before the click captures what the play button posts.
        RxBus.subscribe(4, this, Consumer { played.add(it as RxBusPrgIdAndPlayMode) })
        fragment.requireView().findViewById<View>(R.id.btn_play).performClick()
        // The program is looked up before play is posted, so the post arrives asynchronously.
        waitFor(what = "the play request") { played.isNotEmpty() }
        assertEquals(4, played[0].playMode)
        // the program was looked up in its station's timetable and stored before it is played
        val stored = Realm.getDefaultInstance().where(PrgData::class.java).equalTo("prgId", played[0].prgId).findFirst()!!
        // Title, the start-end pair and the station name must equal the row's first, second and
        // last texts.
        assertEquals(listOf(stored.readTitle(), Util.formatHhmm(stored.readStartTimeLocal()) + " - " + Util.formatHhmm(stored.readEndTimeLocal()),
                Util.getStationName(stored.readStationId())), listOf(shown.first(), shown[1], shown.last()))
    }

    @Test
    fun searchWithoutHitsShowsTheNoResultMessage() {
        openSearchBar()
        submit("該当しない言葉")
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        // The message panel is shown while the main list area is not visible.
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.robot_ll).visibility)
        assertTrue(texts(f).contains(activity.getString(R.string.no_search_result_error)))
        assertFalse(f.findViewById<View>(R.id.mainUi).visibility == View.VISIBLE)
    }
}
