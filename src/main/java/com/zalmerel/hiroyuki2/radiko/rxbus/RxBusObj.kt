package com.zalmerel.hiroyuki2.radiko.rxbus

/**
 * Base of every bus event. Posted as it is when the key alone carries the meaning.
 */
open class RxBusObj
