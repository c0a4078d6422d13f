/*
 * Builds small program XML and search JSON in memory and checks how SimpleProgramClient,
 * PrgDataWrapper and SearchResultDataWrapper read them. prog and station assemble a station
 * document from prog entries. Each entry's ftl and tol are cut from its ft and to strings, so its
 * local and full times always match. hit and page build search hits and a result page whose meta
 * claims 51 results. Nothing reaches the network, and each test isolates one reading rule: times
 * and ids, dropped entries, search text handling, and paging.
 */
package com.zalmerel.hiroyuki2.radiko

import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.worker.SimpleProgramClient
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** Program XML (SimpleProgramClient, TimetableVpAdapter) and search JSON (SearchFragment) as the app reads them. */
class ParsingTest : AppTest() {

    /**
     * Builds one prog entry whose ftl and tol are characters 8 to 11 of ft and to, the HHmm part,
     * so "20250106053000" gives ftl "0530". title and dur default to a present title tag and a
     * one-hour dur attribute; an empty string removes either to test the parser without it.
     */
    private fun prog(ft: String, to: String, tsOut: String = "0", title: String = "<title>番組</title>", dur: String = " dur=\"3600\"") =
            "<prog ft=\"$ft\" to=\"$to\" ftl=\"${ft.substring(8, 12)}\" tol=\"${to.substring(8, 12)}\"$dur>" +
                    "$title<url></url><ts_in_ng>0</ts_in_ng><ts_out_ng>$tsOut</ts_out_ng>" +
                    "<desc>説明</desc><info></info><pfm>出演</pfm><img>http://logo</img></prog>"

    /**
     * Wraps the given prog entries in one station element inside a full XML document, so id
     * decides which station the programs are read under.
     */
    private fun station(id: String, vararg progs: String) =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><radiko><stations><station id=\"$id\"><name>x</name><progs>" +
                    progs.joinToString("") + "</progs></station></stations></radiko>"

    @Test
    fun programXmlGivesTimesUniqueIdsAndFreeFlag() {
        val xml = station("TBS", prog("20250106050000", "20250106060000"),
                prog("20250106060000", "20250106070000", tsOut = "1"))
        // The result is nullable, and !! makes a null fail the test at this line.
        val programs = SimpleProgramClient.parseProgramXml(xml)!!.programs
        val free = programs[0]
        assertEquals("20250106050000", free.readStartTime())
        assertEquals("0600", free.readEndTimeLocal())
        // With dur present, the length is that attribute, 3600 s, rather than anything computed
        // from the times.
        assertEquals(3600, free.getDurationSeconds(Locale.JAPAN))
        // TBS is station 100: start time + 100 × 10^14
        assertEquals(10020250106050000L, free.readUniqueId())
        assertEquals("TBS", free.readStationId())
        // ts_out_ng 0 reads as free and 1 as not free, so the flag is the inverse of the tag
        // value.
        assertTrue(free.readFree())
        assertFalse(programs[1].readFree())
        // an empty tag reads as null
        assertNull(free.readUrl())
        assertNull(free.readInfo())
        assertEquals("説明", free.readDescription())

        // the timetable page gives the station itself; station 0 adds nothing to the start time
        val doc = Util.parseXml(xml)
        // The station comes from this argument, not from the document's TBS, and it decides the id
        // offset.
        val page = PrgDataWrapper(doc.documentElement, "802")
        assertEquals(listOf(20250106050000L, 20250106060000L), page.programs.map { it.readUniqueId() })
        // the timetable scrolls to the program starting nearest the target time
        assertEquals(1, page.findNearestIndex(620))

        // without dur the length comes from ftl and tol (HHmm)
        val noDur = SimpleProgramClient.parseProgramXml(station("TBS", prog("20250106053000", "20250106071500", dur = "")))!!.programs[0]
        // 05:30 to 07:15 is 105 minutes, so 105 × 60 = 6300 s.
        assertEquals(6300, noDur.getDurationSeconds(Locale.JAPAN))
    }

    @Test
    fun badProgEntriesAndUnknownStationAreLeftOut() {
        // Only the first entry is well formed. Each of the others breaks one rule and must be
        // dropped on its own without spoiling the rest.
        val xml = station("TBS",
                prog("20250106050000", "20250106060000"),
                prog("20250106060000", "20250106070000", title = ""),         // no title tag
                prog("2025010607000X", "20250106080000"),                     // start time not a number
                prog("20250106080000", "20250106090000", tsOut = "x"))        // bad flag
        val page = SimpleProgramClient.parseProgramXml(xml)!!
        assertEquals(listOf("20250106050000"), page.programs.map { it.readStartTime() })
        // With one program left, any target, here 08:30, resolves to index 0.
        assertEquals(0, page.findNearestIndex(830))

        // An id with no entry gives an empty program list rather than an error.
        val unknown = PrgDataWrapper(Util.parseXml(xml).documentElement, "NO-SUCH-FM")
        assertTrue(unknown.programs.isEmpty())
    }

    /**
     * Builds one search hit with every key the parser needs. ng feeds both ts_in_ng and ts_out_ng,
     * and start_time_s and end_time_s are filler that no assertion reads.
     */
    private fun hit(start: String, end: String, status: String, ng: Int, desc: String = "d") = JSONObject()
            .put("start_time", start).put("end_time", end).put("start_time_s", "x").put("end_time_s", "y")
            .put("station_id", "TBS").put("title", "t").put("performer", "p").put("description", desc)
            .put("info", "i").put("img", "http://img").put("program_url", "").put("status", status)
            .put("ts_in_ng", ng).put("ts_out_ng", ng)

    /**
     * The meta claims 51 results on every page; the tests show hasMore tracks whether a page came
     * back full, not this count.
     */
    private fun page(idx: Int, vararg hits: JSONObject) = JSONObject()
            .put("meta", JSONObject().put("result_count", 51).put("page_idx", idx).put("searched_url", "u$idx"))
            .put("data", org.json.JSONArray(hits.toList()))

    @Test
    fun searchHitReadsTimesPastFlagAndBrTags() {
        val w = SearchResultDataWrapper(page(0,
                hit("2025-01-07 01:30:00", "2025-01-07 03:00:00", "past", 0, "a<br />b<BR>c"),
                hit("2025-01-06 20:00:00", "2025-01-06 21:00:00", "past", 1),
                hit("2025-01-09 10:00:00", "2025-01-09 11:00:00", "future", 0)))
        val late = w.results[0]
        // before 5:00 is the previous broadcast day's 24-29 h
        assertEquals("2530", late.startTimeText)
        // 03:00 on the 7th is also before 5:00, so it reads as hour 27: 2700.
        assertEquals("2700", late.endTimeText)
        // formatStartTime keeps the real calendar date, the 7th, not the broadcast day, packed as
        // yyyyMMddHHmmss.
        assertEquals("20250107013000", late.formatStartTime())
        // Both the self-closing "<br />" and the upper-case "<BR>" turn into newlines.
        assertEquals("a\nb\nc", late.description)
        // isPast needs status past and ng 0: the second hit is past but has ng 1, and the third is
        // future.
        assertEquals(listOf(true, false, false), w.results.map { it.isPast })
        // Three hits are fewer than a full page, so no further page is expected.
        assertFalse(w.hasMore)

        // one hit without a required key spoils the page
        val broken = page(0, hit("2025-01-07 01:30:00", "2025-01-07 03:00:00", "past", 0).apply { remove("title") })
        // Reaching the next line means the constructor accepted the bad hit; only a JSONException
        // counts as a pass.
        try {
            SearchResultDataWrapper(broken)
            throw AssertionError("a hit without title was accepted")
        } catch (e: JSONException) {
        }
    }

    @Test
    fun searchPagesMergeAndStopAfterShortOrEmptyPage() {
        // Fifty hits make a full page, the size at which hasMore stays true.
        val full = Array(50) { hit("2025-01-06 10:00:00", "2025-01-06 11:00:00", "past", 0) }
        val first = SearchResultDataWrapper(page(0, *full))
        assertTrue(first.hasMore)

        // merge appends the other page's results. With false as the second argument, hasMore then
        // follows whether the merged page was full.
        first.merge(SearchResultDataWrapper(page(1, *full)), false)
        assertEquals(100, first.results.size)
        assertTrue(first.hasMore)

        first.merge(SearchResultDataWrapper(page(2, hit("2025-01-06 10:00:00", "2025-01-06 11:00:00", "past", 0))), false)
        assertEquals(101, first.results.size)
        // One hit on page 2 is a short page, so paging stops at 101 results.
        assertFalse(first.hasMore)

        val again = SearchResultDataWrapper(page(0, *full))
        // Passing true ends paging even though the merged page is full.
        again.merge(SearchResultDataWrapper(page(1, *full)), true)
        assertFalse(again.hasMore)
    }
}
