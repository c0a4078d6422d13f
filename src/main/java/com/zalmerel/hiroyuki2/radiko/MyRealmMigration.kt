/*
 * Upgrades the Realm schema one version at a time. Each if-block handles one version and then
 * raises the local version number, so the next block runs in the same call. A database at version
 * 0 therefore passes through every step in order, and newVersion is never read.
 */
package com.zalmerel.hiroyuki2.radiko

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class MyRealmMigration : RealmMigration {
    // ------------------------------------------------------//
    // external method
    // ------------------------------------------------------//

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Copies the parameter into a var because the steps below must be able to raise it.
        var oldVersion = oldVersion

        //  DynamicRealm exposes an editable schema
        val schema = realm.schema

        if (oldVersion == 0L) {
            // Throws a NullPointerException if the PrgData class is missing from the schema.
            schema.get("PrgData")!!
                    .addField("dlMsg", String::class.java)
            oldVersion++
        }

        if (oldVersion == 1L) {
            // The new class uses key as its primary key, and stationId must not be null.
            schema.create("OnTimerData")
                    .addField("key", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("stationId", String::class.java, FieldAttribute.REQUIRED)
                    .addField("isSetSunday", Boolean::class.java)
                    .addField("isSetMonday", Boolean::class.java)
                    .addField("isSetTuesday", Boolean::class.java)
                    .addField("isSetWednesday", Boolean::class.java)
                    .addField("isSetThursday", Boolean::class.java)
                    .addField("isSetFriday", Boolean::class.java)
                    .addField("isSetSaturday", Boolean::class.java)
                    .addField("weeklyRepeat", Boolean::class.java)
                    .addField("enabled", Boolean::class.java)
                    .addField("hour", Int::class.java)
                    .addField("min", Int::class.java)
            oldVersion++
        }

        // This last step does not raise the version, since no later block reads it.
        if (oldVersion == 2L) {
            val realmAreaSchema = schema.get("RealmArea")

            // If the schema has no RealmArea class, this step is skipped.
            if (realmAreaSchema != null) {
                // After the field is marked required, transform visits every RealmArea object and
                // fills in any stationId that is still null.
                realmAreaSchema.setRequired("stationId", true)?.transform { obj ->
                    if (obj.isNull("stationId")) {
                        obj.setString("stationId", "")
                    }
                }
            }
        }
    }

}
