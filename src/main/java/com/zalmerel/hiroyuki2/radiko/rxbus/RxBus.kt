package com.zalmerel.hiroyuki2.radiko.rxbus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * Event bus keyed by an Int. Events may be posted from any thread and reach the subscribers of
 * their key on the main thread. An event posted while nobody subscribes to its key is lost.
 */
object RxBus {

    private val bus = PublishSubject.create<Pair<Int, RxBusObj>>().toSerialized()

    // Subscriptions per owner, so one unsubscribe(owner) drops all of them. Touched only on the
    // main thread (lifecycle callbacks).
    private val disposables = HashMap<Any, CompositeDisposable>()

    fun subscribe(key: Int, owner: Any, consumer: Consumer<Any>) {
        val disposable = bus.filter { it.first == key }
                .map { it.second }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer)
        disposables.getOrPut(owner) { CompositeDisposable() }.add(disposable)
    }

    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }

    fun post(key: Int, event: RxBusObj) {
        bus.onNext(Pair(key, event))
    }
}
