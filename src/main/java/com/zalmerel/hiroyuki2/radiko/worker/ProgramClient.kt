/*
 * Downloads a program-schedule XML and, for each station element, picks the program airing now in
 * Japan time, building a map from station id to that program or null. requestProgramNow runs the
 * fetch on the IO scheduler and delivers to IProgramClientSorted on the main thread, passing the
 * pager position and sort mode through. Delivery stops when the RxFragment's lifecycle ends.
 * fetchPrograms itself is synchronous and throws on HTTP or parse failure.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import androidx.collection.ArrayMap
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.w3c.dom.Element
import org.xml.sax.SAXException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.ParserConfigurationException

class ProgramClient(private val sortedListener: IProgramClientSorted, private val url: String) {

    interface IProgramClientSorted {
        fun onProgramsReceived(pagerPosition: Int, prgDataMap: ArrayMap<String, PrgData?>, sortMode: Int)
        fun onProgramError(pagerPosition: Int, e: Throwable)
    }

      fun requestProgramNow(rxFragment: RxFragment, pagerPosition: Int, sortMode: Int): Disposable {
        return Observable.create(ObservableOnSubscribe<ArrayMap<String, PrgData?>> { emitter ->
          try {
            val prgDataMap = fetchPrograms(url)
            if (!emitter.isDisposed) {
              emitter.onNext(prgDataMap)
            }
          } catch (e: ParserConfigurationException) {
            if (!emitter.isDisposed) {
              emitter.onError(e)
            }
          } catch (e: IOException) {
            if (!emitter.isDisposed) {
              emitter.onError(e)
            }
          } catch (e: SAXException) {
            if (!emitter.isDisposed) {
              emitter.onError(e)
            }
          } catch (e: HttpChainException) {
            if (!emitter.isDisposed) {
              emitter.onError(e)
            }
          }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(rxFragment.bindToLifecycle())
            .subscribe(Consumer<ArrayMap<String, PrgData?>> {
              sortedListener.onProgramsReceived(pagerPosition, it, sortMode)
            }, Consumer<Throwable> {
              sortedListener.onProgramError(pagerPosition, it)
            }, Action {
              Logger.log("run: requestProgramNowOnlyAsync onComplete")
            })
      }

    companion object {
        private val TAG = ProgramClient::class.java.simpleName

        fun fetchPrograms(url: String): ArrayMap<String, PrgData?> {
            // The response and its body are both closed when the block ends, including on a throw.
            Util.executeRequest(url, Util.getRequestHeaders(), null).use { response ->
                response.body().use { responseBody ->
                    if (!response.isSuccessful) {
                        // Code 0 marks a non-2xx response and carries its message; code 1 below
                        // marks a missing body.
                        throw HttpChainException(0, TAG, response.message())
                    }
                    if (responseBody == null) {
                        throw HttpChainException(1, TAG, null, "requestProgramSync")
                    }

                    val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    // current time in Japan, expressed in the device's time zone
                    val now = Date().time +  TimeZone.getTimeZone("Asia/Tokyo").rawOffset - TimeZone.getDefault().getOffset(Date().time)
                    val cal = Date(now)
                    val doc = Util.parseXml(responseBody.string())
                    val nodeList = doc.getElementsByTagName("station")
                    val prgDataMap = ArrayMap<String, PrgData?>()


                    for (i in 0 until nodeList.length) {
                        val node = nodeList.item(i)
                        val ele = node as Element
                        val stationId = ele.getAttribute("id")

                        val wrapper = PrgDataWrapper(ele)
                        var current: PrgData? = null
                        // Programs are scanned in feed order, and the first with start strictly
                        // before now and end strictly after wins. A program starting exactly now
                        // is not picked, and unparseable times are recorded and skipped.
                        for (prgData in wrapper.programs) {
                            if (prgData == null) continue
                            try {
                                val start = sdf.parse(prgData.readStartTime())
                                val end = sdf.parse(prgData.readEndTime())
                                if (cal.after(start) && cal.before(end)) {
                                    current = prgData
                                    break
                                }
                            } catch (e: ParseException) {
                                Logger.recordThrowable(e)
                            }

                        }
                        // A station with no airing program maps to null, and a repeated station id
                        // overwrites the earlier entry.
                        prgDataMap[stationId] = current
                    }

                    return prgDataMap
                }
            }
        }
    }


}
