/*
 * Bus event that carries a single string key.
 */
package com.zalmerel.hiroyuki2.radiko.rxbus

data class RxBusKey(val key: String): RxBusObj()
