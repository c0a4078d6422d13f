/*
 * Finds the user's numeric area from the /area endpoint and stores it in Realm. requestArea runs
 * fetchAreaId on the IO scheduler and delivers the result on the main thread, bound to the
 * fragment's lifecycle. It then writes the area through writeArea and reports it to the
 * INetWorkUtil callback with the caller's requestCode and tag. Network and parse failures go to
 * onAreaError instead.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.annotation.SuppressLint
import android.content.Context
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.RealmArea
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.w3c.dom.Element
import org.xml.sax.SAXException
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException

class AreaChecker(private val netWorkUtil: INetWorkUtil, private val context: Context) {

    /**
     * Callback that receives the area or the error, echoing the requestCode and tag given to
     * requestArea.
     */
    interface INetWorkUtil {
        fun onAreaResult(areaId: Int, requestCode: Int, tag: String)
        fun onAreaError(throwable: Throwable, requestCode: Int, tag: String)
    }

    fun requestArea(rxFragment: RxFragment, requestCode: Int, tag: String): Disposable {
        return Observable
                .create<Int> {
                    // After onError the emitter is disposed, so the -1 placeholder is skipped by
                    // the isDisposed check below and never reaches onAreaResult. Exceptions not
                    // caught here, such as those from a malformed page, still reach onError
                    // because Observable.create routes thrown errors there.
                    val areaId = try {
                        fetchAreaId()
                    }
                    catch (e: IOException) {
                        if (!it.isDisposed) it.onError(e)
                        -1
                    }
                    catch (e: ParserConfigurationException) {
                        if (!it.isDisposed) it.onError(e)
                        -1
                    }
                    catch (e: SAXException) {
                        if (!it.isDisposed) it.onError(e)
                        -1
                    }
                    catch (e: HttpChainException) {
                        if (!it.isDisposed) it.onError(e)
                        -1
                    }
                    if (!it.isDisposed) it.onNext(areaId)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(rxFragment.bindToLifecycle())
                .subscribe(
                        {
                            // The Realm write is asynchronous, so it may not be committed yet when
                            // onAreaResult runs.
                            writeArea(it ,rxFragment)
                            netWorkUtil.onAreaResult(it, requestCode, tag)
                        },
                        { netWorkUtil.onAreaError(it, requestCode, tag) },
                        {
                            Logger.log("run", "onComplete")
                        })
    }

    @SuppressLint("CheckResult")
    private fun writeArea(areaCode: Int, o: Any) {
        // Only these four screen types supply a Realm; any other object throws
        // IllegalArgumentException on the main thread.
        val realm = when (o) {
            is TimetableFragment -> o.realm
            is SearchFragment -> o.realm
            is LiveFragment -> o.realm
            is MainActivity -> o.realm
            else -> throw IllegalArgumentException("タコ野郎!!")
        }
        Util.ensureRealm(realm).executeTransactionAsync(
                Realm.Transaction {
                    // A single RealmArea row is kept: it is created on the first run and updated
                    // in place afterwards.
                    val realmArea = it.where(RealmArea::class.java).findFirst()
                    if (realmArea == null) {
                        it.copyToRealm(RealmArea(areaCode))
                    } else {
                        realmArea.areaCode = areaCode
                    }
                },
                null,
                Realm.Transaction.OnError { Logger.recordThrowable(it) })
    }

    companion object {

        @Throws(HttpChainException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
        fun fetchAreaId(): Int {
            // use closes both the response and its body, even when a check below throws.
            return Util.executeRequest(Util.RADIKO_URL + "/area", null, null).use {
                it.body().use { body ->
                    // request failed
                    if (!it.isSuccessful) {
                        // Error codes thrown here: 0 for a non-success status, 1 for a missing
                        // body, 21 for an OUT area and 20 for an unrecognized class value.
                        throw HttpChainException(0)
                    }
                    // response body is null
                    if (body == null) {
                        throw HttpChainException(1)
                    }
                    val html = body.string()
                    // The markup is taken as the second segment when the page is split on single
                    // quotes; for text 'x' segment 1 is x, while a page with no quote throws
                    // IndexOutOfBoundsException.
                    val areaHtml = html.split("'")[1]
                    val element = Util.parseXml(areaHtml)
                    // The class attribute of the first span element holds the area value.
                    val areaNode = element.getElementsByTagName("span").item(0)
                    val areaAttr = (areaNode as Element).getAttribute("class")
                    // "OUT" means outside Japan; otherwise the area is "JP" followed by its number
                    if (areaAttr == "OUT") {
                        throw HttpChainException(21)
                    } else if (!areaAttr.startsWith("JP")) {
                        throw HttpChainException(20)
                    }
                    // Drops the JP prefix, so JP13 yields 13; a non-numeric rest throws
                    // NumberFormatException.
                    areaAttr.substring(2).toInt()
                }
            }
        }
    }
}
