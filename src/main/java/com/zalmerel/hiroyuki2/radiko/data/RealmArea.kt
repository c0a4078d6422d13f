package com.zalmerel.hiroyuki2.radiko.data

import io.realm.RealmObject
import io.realm.com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface

open class RealmArea : RealmObject, com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface {

    private var areaCodeField: Int = 0

    private var areaNameField: String? = null

    private var version: Int = 0

    var stationId: String = ""

    var areaCode: Int
        get() = c()
        set(value) { b(value) }

    var areaName: String?
        get() = d()
        set(value) { b(value) }

    /**
     * New areas start with an empty name and version 1.
     */
    constructor() : super() {
        b("")
        c(1)
    }

    constructor(areaCode: Int) : super() {
        b("")
        c(1)
        b(areaCode)
    }

    /**
     * The Int overload of b sets the area code and the String overload sets the name; c(Int) sets
     * the version.
     */
    override fun b(value: Int) {
        this.areaCodeField = value
    }

    override fun b(value: String?) {
        this.areaNameField = value
    }

    override fun c(): Int = areaCodeField

    override fun c(value: Int) {
        this.version = value
    }

    override fun d(): String? = areaNameField

    override fun e(): Int = version
}
