/*
 * Shared static helpers for the app. The companion object holds fixed lookup tables: area keys and
 * names, station IDs paired by index with display names, and weekday labels. It also holds one
 * OkHttp client that executeRequest copies per call, adding headers and a cache when given. Realm
 * helpers fall back to the default instance when passed null, and queryCompletedPrograms filters
 * programs with dlStatus 100 before sortResults orders them. JSON helpers re-read bundled raw
 * resources on every call, while the rest format times and dates, toggle visibility, build
 * drawables, read remote-config values and classify storage or network state.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.os.Debug
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.RealmArea
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.zalmerel.hiroyuki2.radiko.fragment.BtmSheetFragment
import com.zalmerel.hiroyuki2.radiko.fragment.ConfigFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DetailFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DetailResultFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.fragment.OnTimerFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.where
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.BufferedReader
import java.io.StringReader
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class Util : Callback {

    override fun onSuccess() {
    }

    /**
     * Util also serves as a Picasso Callback; a failed image load is only logged, success does
     * nothing, and no retry or user-visible error follows.
     */
    override fun onError(e: Exception) {
        Logger.logThrowable(e)
    }

    companion object {
        /**
         * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (value 1) maps to index 0;
         * formatDateLabel relies on the list starting from Sunday.
         */
        private val weekdayNames = arrayOf("日", "月", "火", "水", "木", "金", "土")

        /**
         * Each key's position is its index into areaNames, and parseJsonAsStIdAndRegionId sorts
         * stations by a region's position in this array.
         */
        private val areaKeys = arrayOf(
                "zenkoku",
                "hokkaido-tohoku",
                "kanto",
                "hokuriku-koushinetsu",
                "chubu",
                "kinki",
                "chugoku-shikoku",
                "kyushu"
        )
        /**
         * Same order and length as areaKeys, so the two arrays must be edited together.
         */
        private val areaNames = arrayOf(
                "全国",
                "北海道・東北",
                "関東",
                "北陸・甲信越",
                "中部",
                "近畿",
                "中国・四国",
                "九州")

        // 局ID stationNamesと同順
        private val stationIds = arrayOf(
                "802"
                ,"ABC"
                ,"ABS"
                ,"AFB"
                ,"AIR-G"
                ,"ALPHA-STATION"
                ,"BAYFM78"
                ,"BSN"
                ,"BSS"
                ,"CBC"
                ,"CCL"
                ,"CRK"
                ,"CROSSFM"
                ,"CRT"
                ,"DATEFM"
                ,"E-RADIO"
                ,"FBC"
                ,"FM_OITA"
                ,"FM_OKINAWA"
                ,"FM-FUJI"
                ,"FMAICHI"
                ,"FMF"
                ,"FMFUKUI"
                ,"FMFUKUOKA"
                ,"FMGIFU"
                ,"FMGUNMA"
                ,"FMI"
                ,"FMJ"
                ,"FMK"
                ,"FMKAGAWA"
                ,"FMMIE"
                ,"FMN"
                ,"FMNAGASAKI"
                ,"FMNIIGATA"
                ,"FMO"
                ,"FMPORT"
                ,"FMT"
                ,"FMTOYAMA"
                ,"FMY"
                ,"GBS"
                ,"HBC"
                ,"HELLOFIVE"
                ,"HFM"
                ,"HOUSOU-DAIGAKU"
                ,"IBC"
                ,"IBS"
                ,"INT"
                ,"JOAB"
                ,"JOAK-FM"
                ,"JOAK"
                ,"JOAK"
                ,"JOBK"
                ,"JOCK"
                ,"JOCK"
                ,"JOEU-FM"
                ,"JOFK"
                ,"JOHK"
                ,"JOIK"
                ,"JOLK"
                ,"JORF"
                ,"JOZK"
                ,"JRT"
                ,"K-MIX"
                ,"KBC"
                ,"KBS"
                ,"KISSFMKOBE"
                ,"KNB"
                ,"KRY"
                ,"LFR"
                ,"LOVEFM"
                ,"MBC"
                ,"MBS"
                ,"MRO"
                ,"MRT"
                ,"MYUFM"
                ,"NACK5"
                ,"NBC"
                ,"NORTHWAVE"
                ,"OBC"
                ,"OBS"
                ,"QRR"
                ,"RAB"
                ,"RADIOBERRY"
                ,"RADIONEO"
                ,"RBC"
                ,"RCC"
                ,"RFC"
                ,"RKB"
                ,"RKC"
                ,"RKK"
                ,"RN1"
                ,"RN2"
                ,"RNB"
                ,"RNC"
                ,"ROK"
                ,"RSK"
                ,"SBC"
                ,"SBS"
                ,"STV"
                ,"TBC"
                ,"TBS"
                ,"TOKAIRADIO"
                ,"WBS"
                ,"YBC"
                ,"YBS"
                ,"YFM"
                ,"ZIP-FM"
        )
        // 局名 stationIdsと同順
        private val stationNames = arrayOf(
                "FM802"
                ,"ABCラジオ"
                ,"ABS秋田放送"
                ,"エフエム青森"
                ,"AIR-G'（FM北海道）"
                ,"α-STATION FM京都"
                ,"bayfm78"
                ,"ＢＳＮラジオ"
                ,"BSSラジオ"
                ,"CBCラジオ"
                ,"FM COCOLO"
                ,"ラジオ関西"
                ,"cross fm"
                ,"CRT栃木放送"
                ,"Date fm（エフエム仙台）"
                ,"e-radio FM滋賀"
                ,"FBCラジオ"
                ,"エフエム大分"
                ,"FM沖縄"
                ,"FM-FUJI"
                ,"＠FM"
                ,"ふくしまFM"
                ,"FM福井"
                ,"FM FUKUOKA "
                ,"ＦＭ ＧＩＦＵ"
                ,"FM GUNMA"
                ,"エフエム岩手"
                ,"J-WAVE"
                ,"FMKエフエム熊本"
                ,"FM香川"
                ,"レディオキューブ ＦＭ三重"
                ,"ＦＭ長野"
                ,"FM長崎"
                ,"FM NIIGATA"
                ,"FM OH!"
                ,"FM PORT"
                ,"TOKYO FM"
                ,"ＦＭとやま"
                ,"エフエム山口"
                ,"ぎふチャン"
                ,"ＨＢＣラジオ"
                ,"エフエム石川"
                ,"広島FM"
                ,"放送大学"
                ,"IBCラジオ"
                ,"IBS茨城放送"
                ,"InterFM897"
                ,"NHKラジオ第2"
                ,"NHK-FM（東京）"
                ,"NHKラジオ第1（東京）"
                ,"NHKラジオ第1（東京）"
                ,"NHKラジオ第1（大阪）"
                ,"NHKラジオ第1（名古屋）"
                ,"NHKラジオ第1（名古屋）"
                ,"FM愛媛"
                ,"NHKラジオ第1（広島）"
                ,"NHKラジオ第1（仙台）"
                ,"NHKラジオ第1（札幌）"
                ,"NHKラジオ第1（福岡）"
                ,"ラジオ日本"
                ,"NHKラジオ第1（松山）"
                ,"ＪＲＴ四国放送"
                ,"K-MIX SHIZUOKA"
                ,"KBCラジオ"
                ,"KBS京都ラジオ "
                ,"Kiss FM KOBE"
                ,"ＫＮＢラジオ"
                ,"ＫＲＹ山口放送"
                ,"ニッポン放送"
                ,"LOVE FM"
                ,"ＭＢＣラジオ"
                ,"MBSラジオ"
                ,"MRO北陸放送ラジオ"
                ,"宮崎放送"
                ,"μＦＭ"
                ,"NACK5"
                ,"NBC長崎放送"
                ,"FM NORTH WAVE"
                ,"OBCラジオ大阪"
                ,"OBSラジオ"
                ,"文化放送"
                ,"ＲＡＢ青森放送"
                ,"RadioBerry"
                ,"RADIO NEO"
                ,"RBCiラジオ"
                ,"RCCラジオ"
                ,"RFCラジオ福島"
                ,"RKBラジオ"
                ,"RKC高知放送"
                ,"RKKラジオ"
                ,"ラジオNIKKEI第1 "
                ,"ラジオNIKKEI第2"
                ,"RNB南海放送"
                ,"RNC西日本放送"
                ,"ラジオ沖縄"
                ,"ＲＳＫラジオ"
                ,"SBCラジオ"
                ,"SBSラジオ"
                ,"ＳＴＶラジオ"
                ,"TBCラジオ"
                ,"TBSラジオ"
                ,"東海ラジオ"
                ,"wbs和歌山放送"
                ,"YBC山形放送"
                ,"YBSラジオ"
                ,"ＦＭヨコハマ"
                ,"ZIP-FM"
        )

        /**
         * The radiko.url system property overrides the base URL. The value also feeds the Origin
         * and Referer headers below, which are built once when the companion object initialises.
         */
        @JvmField val RADIKO_URL: String = System.getProperty("radiko.url") ?: "https://radiko.jp"

        /**
         * This base client is never called directly by executeRequest; each request derives a
         * client through newBuilder, which shares this client's connection pool and dispatcher.
         */
        private var httpClient = OkHttpClient.Builder().build()
        fun getHttpClient() = httpClient

        /**
         * Host stays fixed even if RADIKO_URL is overridden, while Origin follows RADIKO_URL and
         * Referer is that URL with a trailing slash.
         */
        private val requestHeaders = Headers.Builder()
                .add("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.3; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                                "Chrome/66.0.3359.181 Safari/537.36"
                )
                .add("Accept-Language", "ja,en-US;q=0.9,en;q=0.8")
                .add("Access-Control-Request-Method", "GET")
                .add("Accept", "*/*")
                .add("DNT", "1")
                .add("Host", "radiko.jp")
                .add("Origin", RADIKO_URL)
                .add("Referer", "$RADIKO_URL/")
                .build()
        fun getRequestHeaders() = requestHeaders

        /**
         * These return the backing arrays themselves, so a caller writing into them changes the
         * shared tables.
         */
        fun getAreaKeys() = areaKeys
        fun getAreaNames() = areaNames

        /**
         * フラグメントのクラス名を取得
         * 対応するフラグメントクラスを追加する場合、追加すること
         */
        fun getFragmentClassName(fragment: Fragment): String = when (fragment) {
            is TimetableFragment -> TimetableFragment::class.java.name
            is DetailFragment -> DetailFragment::class.java.name
            is LocalDlFragment -> LocalDlFragment::class.java.name
            is DetailResultFragment -> DetailResultFragment::class.java.name
            is LiveFragment -> LiveFragment::class.java.name
            is ConfigFragment -> ConfigFragment::class.java.name
            is DlStatusFragment -> DlStatusFragment::class.java.name
            is SearchFragment -> SearchFragment::class.java.name
            is BtmSheetFragment -> BtmSheetFragment::class.java.name
            is OnTimerFragment -> OnTimerFragment::class.java.name
            else -> throw IllegalArgumentException("wrong fragment instance")
        }

        /**
         * The whole text is parsed in memory into a DOM Document; malformed input surfaces as
         * SAXException or IOException from DocumentBuilder.parse, which this method does not
         * catch.
         */
        fun parseXml(dom: CharSequence): Document {
            val factory = DocumentBuilderFactory.newInstance()
            // 外部エンティティを解決しない。対応していないパーサーではそのまま進む
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
            }
            // A new factory and builder are made on each call, so concurrent callers share no
            // parser state.
            return factory
                    .newDocumentBuilder()
                    .parse(InputSource(StringReader(dom.toString())))
        }

        /**
         * Null and empty both hide the view with GONE, so it takes no layout space; any other
         * value sets the text and forces VISIBLE again, in case the view was hidden earlier.
         */
        fun setTextOrHide(tv: TextView, s: String?) {
            if (s.isNullOrEmpty()) {
                tv.visibility = View.GONE
            } else {
                tv.text = s
                tv.visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun replaceBrTags(html: String): String {
            // Only attribute-free forms match, in any letter case: <br>, <BR/> and <Br /> become a
            // newline, but <br  /> with two spaces or <br class=x> are left unchanged.
            val pat = "(<[Bb][Rr]>|<[Bb][Rr]/>|<[Bb][Rr] />)"
            return html.replace(pat.toRegex(), "\n")
        }

        fun pageKey(pageNum: Int) = "page$pageNum"

        /**
         * Key builders; rvPosKey(3) gives rv_pos3, which parseRvPosIndex turns back into 3.
         */
        fun rvPosKey(page: Int) = "rv_pos$page"

        /**
         * Takes the text after the first rv_pos marker, so it expects a key built by rvPosKey. A
         * string without the marker splits into one part and throws IndexOutOfBoundsException, and
         * a non-numeric tail throws NumberFormatException.
         */
        fun parseRvPosIndex(str: String) = str.split("rv_pos")[1].toInt()

        /**
         * 番組の開始時刻と終了時刻をフォーマット
         * startHHmm:1000
         * endHHmm  :1100
         * => 10:00 - 11:00
         */
        fun formatTimeRange(startHHmm: String, endHHmm: String) = StringBuilder(startHHmm)
                .insert(2, ":")
                .apply {
                    append(" - ")
                    append(endHHmm)
                    // Trace with 0530 and 0600: the first insert gives 05:30, appending gives
                    // 05:30 - 0600, and inserting two characters from the end yields 05:30 -
                    // 06:00. Both inputs must be four digits for the colons to land in place.
                    insert(length - 2, ":")
                }
                .toString()

        /**
         * indexOf returns the first matching position, so for an ID listed more than once the name
         * at that first position is used. An unknown ID is logged and echoed back, so callers show
         * the raw ID instead of failing.
         */
        fun getStationName(stationId: String): String {
            val index = stationIds.indexOf(stationId)
            if (index == -1) {
                Logger.logMessage(stationId)
                return stationId
            }
            return stationNames[index]
        }

        /**
         * Returns -1 for an unknown ID and follows the same first-match rule as getStationName.
         */
        @JvmStatic
        fun indexOfStationId(stationId: String) = stationIds.indexOf(stationId)

        /**
         * リクエストを実行
         */
        fun executeRequest(url: String, headers: Headers?, cache: Cache?): Response {
            var requestBuilder = Request.Builder().url(url)
            if (headers != null) {
                // Request.Builder.headers replaces the builder's whole header set rather than
                // merging into it.
                requestBuilder = requestBuilder.headers(headers)
            }

            // The cache is attached only to this derived client, so the shared httpClient itself
            // never gains one.
            val clientBuilder = getHttpClient().newBuilder()
            if (cache != null) {
                clientBuilder.cache(cache)
            }
            val client = clientBuilder.build()
            val call = client.newCall(requestBuilder.build())
            // The Firebase Performance wrapper records the call while executing it synchronously.
            // It blocks the calling thread and throws IOException on network failure, so it has to
            // run off Android's main thread. The caller must close the returned Response to
            // release its body.
            return FirebasePerfOkHttpClient.execute(call)
        }


        /**
         * VISIBLEならGONEを、INVISIBLEかGONEならVISIBLEを返す
         */
        fun toViewVisibility(visibility: Int) = when(visibility) {
            // This flips between shown and hidden. Any other value throws.
            View.VISIBLE -> View.GONE
            // INVISIBLE counts as hidden too, so toggling an INVISIBLE view shows it, and toggling
            // again yields GONE rather than INVISIBLE.
            View.INVISIBLE, View.GONE -> View.VISIBLE
            else -> throw IllegalArgumentException("wrong param: visibility=$visibility")
        }

        fun makeRippleDrawable(color: Int): Drawable {
            // An alpha of 35 out of 255 gives a faint, about 14 percent opaque version of the
            // color for the ripple.
            val pressedColor = ColorUtils.setAlphaComponent(color, 35)
            val rippleColor = ColorStateList.valueOf(pressedColor)
            // Blending 95 percent toward white gives a very pale tint for the resting background.
            // With a null mask, the ripple is clipped to this background layer.
            val foreground = ColorUtils.blendARGB(color, Color.WHITE, .95f)
            val background = ColorDrawable(foreground)
            return RippleDrawable(rippleColor, background, null)
        }

        /**
         * hhmm: 1000
         * 10:00
         */
        fun formatHhmm(hhmm: String): String {
            // Splits after the first two characters, so 0930 gives 09:30. Input shorter than two
            // characters throws StringIndexOutOfBoundsException, and anything past the fourth
            // character stays after the colon.
            val beforeColon = hhmm.substring(0, 2)
            val afterColon = hhmm.substring(2)
            return "$beforeColon:$afterColon"
        }

        /**
         * dlStatusが100の番組を取得し、sortModeでソートする。
         */
        fun queryCompletedPrograms(realm: Realm?, sortMode: Int): RealmResults<PrgData> {
            // The query runs on the given Realm, or on the default instance from ensureRealm when
            // realm is null.
            val results = ensureRealm(realm).where<PrgData>()
                    .equalTo("dlStatus", 100)
                    .findAll()
            return sortResults(results, sortMode)
        }

        /**
         * resultsをsortModeに応じてソートする。
         */
        fun sortResults(results: RealmResults<PrgData>, sortMode: Int): RealmResults<PrgData> {
            // Each mode returns a new sorted RealmResults view. Modes 1 and 4 use ascending order,
            // and mode 3 puts the newest registrations first. Any other value throws, so a stored
            // sort setting must stay within 1 to 4.
            return when(sortMode) {
                1 -> results.sort("ft") // 番組開始時刻でソート
                2 -> results.sort("stationId", Sort.ASCENDING, "ft", Sort.ASCENDING) // 放送局と時刻でソート
                3 -> results.sort("registeredDate", Sort.DESCENDING) // 登録日時でソート
                4 -> results.sort("index") // インデックスでソート
                else -> throw IllegalArgumentException("sortMode is wrong")
            }
        }

        /**
         * listからprgIdの要素を見つけてインデックスを返す。見つからない場合は-1を返す。
         */
        fun indexOfProgram(list: List<PrgData>, prgId: Long) = list.indexOfFirst { it.readUniqueId() == prgId }

        /**
         * listからprgIdの要素を見つけて返す。見つからない場合はnullを返す。
         */
        fun findProgram(list: List<PrgData>, prgId: Long): PrgData? {
            // Goes through indexOfProgram, which compares readUniqueId in a linear scan, so the
            // first match wins when IDs repeat.
            val index = indexOfProgram(list, prgId)
            if (index == -1) {
                return null
            }
            return list[index]
        }

        /**
         * minutes: 30
         * 00:30
         */
        fun formatMinutesSeconds(minutes: Int): String {
            val locale = Locale.getDefault()
            // The count is split by 60, so 90 gives 01:30 and 30 gives 00:30; values of 6000 or
            // more print three-digit leading parts. The default locale governs the digits, so some
            // locales print non-ASCII numerals.
            return String.format(locale, "%02d:%02d", minutes / 60, minutes % 60)
        }

        /**
         * 開始時刻をformatFtで解析し、dateFormatで整形する
         */
        fun reformatDate(prgData: PrgData, formatFt: DateFormat, dateFormat: DateFormat): String? {
            // A program without a start time returns null before any parsing takes place.
            val startTime = prgData.readStartTime() ?: return null
            return try {
                val date = formatFt.parse(startTime)
                dateFormat.format(date)
            } catch (e: ParseException) {
                Logger.logThrowable(e)
                null
            }

        }

        /**
         * Keeps the other three paddings unchanged; the result is null for a null view and Unit
         * otherwise, so callers can ignore it.
         */
        fun setBottomPadding(v: View?, bottom: Int) =
                v?.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)

        fun isNetworkConnected(cm: ConnectivityManager): Boolean {
            val activeNetworkInfo = cm.activeNetworkInfo
            // A null activeNetworkInfo means there is no default network, which counts as
            // disconnected; a network that is still connecting also reports false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        /**
         * cryptographically strongなランダムな文字列を生成
         */
        fun randomString(charStr: String, length: Int): String {
            // Each character is drawn independently and uniformly from charStr, so characters
            // repeated in charStr are more likely. Length 0 returns an empty string, while an
            // empty charStr with a positive length makes nextInt throw.
            val random = SecureRandom()
            val sb = StringBuilder(length)
            for (i in 0 until length) {
                sb.append(charStr[random.nextInt(charStr.length)])
            }
            return sb.toString()
        }

        /**
         * Returns Unit and logs when OkHttp reports a cache response, including a conditional hit;
         * a pure network response returns null.
         */
        fun logIfCached(response: Response): Unit? = response.cacheResponse()?.let {
            Logger.logMessage("requestProgram: from cache")
        }

        fun setDlFfmpegMode(pref: SharedPreferences, mode: Int) {
            pref.edit().apply {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so an immediate read already sees the new mode.
                putInt("dl_ffmpeg", mode)
                apply()
            }
        }

        fun showErrorDialog(context: Context): MaterialDialog {
            // The dialog is shown at once and then returned, so the caller can dismiss it or
            // attach listeners; the context must be able to host a window, such as an Activity.
            return MaterialDialog(context).apply {
                title(R.string.error_dialog_title)
                message(R.string.error_dialog_msg)
                show()
            }
        }

        /**
         * Returns the fragment already attached under this tag, or Unit after scheduling the add,
         * so callers can tell the two cases apart by type.
         */
        fun showDialogOnce(fm: FragmentManager, fragment: DialogFragment, tag: String): Any = fm.findFragmentByTag(tag) ?: fm.beginTransaction().run {
            add(fragment, tag)
            commit() // 非同期で実行されるため、すぐにfindFragmentByTagに追加したフラグメントを取得してはいけない
            Unit
        }

        /**
         * Every Realm helper here goes through this, so passing null means the default
         * configuration's instance is used.
         */
        fun ensureRealm(realm: Realm?): Realm = realm ?: Realm.getDefaultInstance()

        fun getRealmArea(realm: Realm?): RealmArea? {
            // Returns the first stored area row in Realm's own order, or null when none is stored.
            return ensureRealm(realm).where<RealmArea>().findFirst()
        }

        fun findProgramById(realm: Realm?, prgId: Long): PrgData? {
            // Matches the stored prgId field, unlike indexOfProgram, which compares readUniqueId
            // on in-memory lists.
            return ensureRealm(realm).where<PrgData>()
                    .equalTo("prgId", prgId)
                    .findFirst()
        }

        fun isAdbEnabled(context: Context): Boolean {
            // A missing value counts as 0, so only an explicit 1 reports enabled. Each positive
            // check is logged as a throwable so it reaches the crash log.
            val isEnabled = Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            if (isEnabled) {
                Logger.logThrowable(Throwable("isAdbAttached"))
            }
            return isEnabled
        }

        fun isDebugging(): Boolean {
            val isDebugging = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
            if (isDebugging) {
                // The debug flags are read again for the message, so the logged values can differ
                // from the result if the state changes in between.
                Logger.logThrowable(Throwable("isUsbDebugMode isDebuggerConnected:${Debug.isDebuggerConnected()} waitingForDebugger:${Debug.waitingForDebugger()}"))
            }
            return isDebugging
        }

        fun shouldShowAd(count: Int): Boolean {
            val adRatio = FirebaseRemoteConfig.getInstance().getLong("AD_RATIO")
            // An ad shows on every adRatio-th count: with AD_RATIO 3, counts 0, 3 and 6 return
            // true. The default of 1 from setRemoteConfigDefaults makes every count true.
            return count % adRatio == 0L
        }

        fun setRemoteConfigDefaults() {
            // These values apply until a fetched remote config is activated, and they are the
            // fallback that the getters here read.
            val map = HashMap<String, Any>()
            map["AD_RATIO"] = 1
            map["SHOW_ABM"] = 0
            map["EMERGENCY_MSG"] = ""
            FirebaseRemoteConfig.getInstance().setDefaults(map)
        }

        /**
         * Empty by default, so callers can test for emptiness to decide whether any message
         * exists.
         */
        fun getEmergencyMessage(): String = FirebaseRemoteConfig.getInstance().getString("EMERGENCY_MSG")

        fun getStorageErrorRes(): Int {
            // Only a writable mounted state returns -1, meaning no error, so callers must check
            // for -1 before treating the result as a string resource. The ejecting state shares
            // the read-only message.
            return when(Environment.getExternalStorageState()) {
                Environment.MEDIA_REMOVED -> R.string.error_storage_removed
                Environment.MEDIA_UNMOUNTED -> R.string.error_storage_unmounted
                Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_EJECTING -> R.string.error_storage_mounted_read_only
                Environment.MEDIA_MOUNTED -> -1
                else -> R.string.error_storage_unknown
            }
        }

        fun isInternalPath(context: Context, filePath: String): Boolean {
            // Both paths are lowercased with a fixed locale so the comparison does not depend on
            // the device language; a match anywhere in filePath counts, not only a prefix.
            val internalPath = context.filesDir.path.toLowerCase(Locale.US)
            return filePath.toLowerCase(Locale.US).contains(internalPath)
        }

        /**
         * A fresh Calendar at the current instant in Japan's time zone, whatever zone the device
         * uses.
         */
        fun getTokyoCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))

        /**
         * Any SSLException counts as well, so TLS handshake failures are treated the same way as
         * socket timeouts.
         */
        fun isTimeoutError(e: Throwable): Boolean = e is SocketTimeoutException || e is SSLException

        /**
         * 参照渡しではなく値渡しすることによる不都合をなくすため、
         * コピー後は戻り値のCalendarのみを使い、コピー前のCalendarはもう使わないこと。
         */
        fun copyCalendar(calendar: Calendar): Calendar {
            // The copy keeps the zone and the instant but takes the default locale's week rules,
            // such as the first day of the week.
            return Calendar.getInstance(calendar.timeZone).apply {
                time = calendar.time
            }
        }

        /**
         * data.jsonの"StListForAll"からstationIdに対応する"stIdarr"を取得
         */
        fun parseStationIds(context: Context, stationId: String): List<Int> {
            // The whole raw JSON is read and parsed on every call; an unknown stationId makes
            // getJSONObject throw JSONException.
            val stList = JSONObject(readRawResource(context, R.raw.data))
                    .getJSONObject("StListForAll")
                    .getJSONObject(stationId)
                    .getJSONArray("stIdarr")
            val result = ArrayList<Int>(stList.length())
            for (i in 0 until stList.length()) {
                result.add(stList.getInt(i))
            }
            return result
        }

        /**
         * 放送局のIDとそれが所属するregionIdを取得し、areaKeysの順に並べる
         *
         * data.jsonの"StListForAll"から取得
         */
        fun parseJsonAsStIdAndRegionId(context: Context): List<StIdAndRegionId> {
            val jsonText = JSONObject(readRawResource(context, R.raw.data))
            val stIdsAndRegionIds = ArrayList<StIdAndRegionId>()
            val jsonObject = jsonText.getJSONObject("StListForAll")
            // Keys arrive in the JSONObject's iteration order, which the stable sort below keeps
            // within each region.
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val stationId = keys.next()
                val stJsonObject = jsonObject.getJSONObject(stationId)
                val regionId = stJsonObject.getString("regionId")
                stIdsAndRegionIds.add(StIdAndRegionId(stationId, regionId))
            }
            val order = getAreaKeys().toList()
            stIdsAndRegionIds.sortWith(Comparator { o1, o2 ->
                val left = o1.region
                val right = o2.region
                // A region missing from areaKeys gets index -1 and sorts before every listed area.
                // For example, kanto (2) sorts after hokkaido-tohoku (1).
                val leftIndex = order.indexOf(left)
                val rightIndex = order.indexOf(right)
                if (leftIndex == rightIndex) {
                    0
                } else {
                    if (leftIndex < rightIndex) {
                        -1
                    } else {
                        1
                    }
                }
            })
            return stIdsAndRegionIds
        }

        /**
         * そのエリア内の放送局のリストを取得
         * data_rule2.jsonの"StListForArea"からareaIndexに対応する"StList"を取得
         */
        fun parseStationsForArea(context: Context, areaIndex: Int): List<String> {
            // areaIndex becomes a string key, so 0 looks up "0"; a missing area or field throws
            // JSONException.
            val stList = JSONObject(readRawResource(context, R.raw.data_rule2))
                    .getJSONObject("StListForArea")
                    .getJSONObject(areaIndex.toString())
                    .getJSONArray("StList")
            val result = mutableListOf<String>()
            for (i in 0 until stList.length()) {
                result.add(stList.getString(i))
            }
            return result
        }

        /**
         * use closes the reader and the underlying raw stream even when reading throws.
         */
        private fun readRawResource(context: Context, res: Int): String = context
                .resources
                .openRawResource(res)
                .bufferedReader()
                .use(BufferedReader::readText)

        /**
         * spinnerで使う日付の表示に使う
         */
        fun formatDateLabel(calendar: Calendar): String {
            // Produces labels such as 3/9 followed by the weekday name in parentheses, from the
            // M/d pattern and weekdayNames.
            val date = android.text.format.DateFormat.format("M/d", calendar)
            val weekday = weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]
            return "$date($weekday)"
        }

        /**
         * AM5時未満の場合は-1日
         */
        fun adjustToBroadcastDay(cal: Calendar) {
            // Hours 0 to 4 belong to the previous broadcast day: 2:30 on the 10th becomes 5:00 on
            // the 9th, while 6:00 on the 10th becomes 5:00 on the 10th. Seconds and milliseconds
            // are left as they were.
            if (cal.get(Calendar.HOUR_OF_DAY) < 5) {
                cal.add(Calendar.DAY_OF_MONTH, -1)
            }
            cal.set(Calendar.HOUR_OF_DAY, 5)
            cal.set(Calendar.MINUTE, 0)
        }

        /**
         * The pattern is anchored and spans the whole string, so any name containing a slash, dot
         * or backslash becomes empty (report.txt gives ""), while other names come back unchanged.
         */
        fun sanitizeFileName(name: String) = name.replace("^.*[/.\\\\].*$".toRegex(), "")

        /**
         * These return resource IDs, not strings, so callers resolve them through a Context.
         */
        fun getLoadErrorRes() = R.string.error_load

        fun getAdmobAccountId() = R.string.admob_app_id

        fun getAdmobInterstitialId() = R.string.admob_interstitial_id

        fun getEmptyListRes() = R.string.error_empty_list
    }
}
