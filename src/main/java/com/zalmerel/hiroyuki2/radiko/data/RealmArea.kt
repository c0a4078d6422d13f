/*
 * Realm model for an area code and area name with a version number. The public properties go
 * through the realmGet/realmSet methods, which read and write private backing fields. Both
 * constructors set the name to an empty string and the version to 1; only the second sets a code,
 * so the no-argument one leaves it at 0.
 */
package com.zalmerel.hiroyuki2.radiko.data

import io.realm.RealmObject
import io.realm.com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface

open class RealmArea : RealmObject, com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface {

    private var areaCodeField: Int = 0

    private var areaNameField: String? = null

    private var version: Int = 0

    /**
     * Plain property that does not pass through the accessor methods.
     */
    var stationId: String = ""

    var areaCode: Int
        get() = `realmGet$areaCode`()
        set(value) { `realmSet$areaCode`(value) }

    var areaName: String?
        get() = `realmGet$areaName`()
        set(value) { `realmSet$areaName`(value) }

    constructor() : super() {
        `realmSet$areaName`("")
        `realmSet$version`(1)
    }

    constructor(areaCode: Int) : super() {
        `realmSet$areaName`("")
        `realmSet$version`(1)
        `realmSet$areaCode`(areaCode)
    }

    override fun `realmSet$areaCode`(value: Int) {
        this.areaCodeField = value
    }

    override fun `realmSet$areaName`(value: String?) {
        this.areaNameField = value
    }

    override fun `realmGet$areaCode`(): Int = areaCodeField

    override fun `realmSet$version`(value: Int) {
        this.version = value
    }

    override fun `realmGet$areaName`(): String? = areaNameField

    /**
     * The version can only be read here; it has no public property.
     */
    override fun `realmGet$version`(): Int = version
}
