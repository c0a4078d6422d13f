/*
 * Base Application class that sets up storage, Firebase and background work when the process
 * starts, then runs a fixed sequence of startup steps. It points the default Realm at schema
 * version 3 with a migration, opens one Realm instance and the "radiko_conf" preferences, and
 * calls abstract and open hooks that subclasses fill in. The class is its own listener for the
 * asynchronous remote-config fetch: success activates the fetched values and failure is logged.
 * The shared Realm instance is only valid inside onCreate, because it is closed after the last
 * step.
 */
package com.zalmerel.hiroyuki2.radiko.application

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.MyRealmMigration
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.RealmArea
import com.zalmerel.hiroyuki2.radiko.worker.HttpChain
import com.zalmerel.hiroyuki2.radiko.worker.MyJobService
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import io.realm.Realm
import io.realm.RealmConfiguration

abstract class ApplicationWrapper : Application(), OnFailureListener, OnSuccessListener<Any> {

    private lateinit var pref: SharedPreferences
    private lateinit var realm: Realm

    /**
     * The remote-config fetch task has no result value, so the result arrives as null and is
     * forwarded as Void?.
     */
    override fun onSuccess(result: Any?) = fetchRemoteConfig(result as Void?)

    override fun onCreate() {
        super.onCreate()

        // Realm must be initialised and the default configuration set before getDefaultInstance,
        // or opening the instance fails.
        Realm.init(this)
        val realmConfig = RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(MyRealmMigration())
                .build()
        Realm.setDefaultConfiguration(realmConfig)
        realm = Realm.getDefaultInstance()
        pref = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)

        FirebaseApp.initializeApp(this)

        // Order matters: initUtil sets up defaults before setupRemoteConfig starts the fetch, and
        // createRealmArea needs the open realm, which is closed at the end.
        initConfig()
        initServices()
        onBootstrap()
        onLateInit()
        initUtil()
        setupRemoteConfig()
        initPlayBack()
        createRealmArea()
        scheduleJobs()
        migrateFileOutputFormat()
        migrateSortMode()

        realm.close()
    }

    open fun onBootstrap() {
    }

    open fun onLateInit() {
    }

    abstract fun initConfig()
    abstract fun initServices()

    /**
     * Makes the most recently fetched values active so later reads see them; subclasses may
     * override this.
     */
    open fun fetchRemoteConfig(v: Void?) {
        val rc = FirebaseRemoteConfig.getInstance()
        rc.activateFetched()
    }

    override fun onFailure(e: Exception) {
        Logger.logThrowable(e)
    }

    open fun initUtil() {
        Util.setRemoteConfigDefaults()
    }

    /**
     * In developer mode, fetch(0L) uses a zero cache expiration so the server is always queried;
     * otherwise the library's default cache expiration applies.
     */
    private fun setupRemoteConfig() {
        val rc = FirebaseRemoteConfig.getInstance()
        val info = rc.info
        val flg = info.configSettings

        (if (flg.isDeveloperModeEnabled) rc.fetch(0L)
        else rc.fetch())
                .addOnSuccessListener(this)
                .addOnFailureListener(this)
    }

    /**
     * One-off job that runs between 0 and 60 seconds after scheduling and does not survive a
     * reboot; replaceCurrent false keeps an already scheduled job with the same tag, and
     * mustSchedule throws if scheduling fails.
     */
    private fun scheduleJobs() {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val job = dispatcher.newJobBuilder()
                .setService(MyJobService::class.java)
                .setTag(MyJobService.getTag())
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(
                        0, 60))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build()
        dispatcher.mustSchedule(job)
    }

    /**
     * Earlier builds stored a view id under "file_output_format"; this maps it to a numeric code,
     * for example R.id.cb_m4a becomes 2. A missing key reads R.id.all, which maps to 0 unless
     * isValidFormat already accepts it.
     */
    private fun migrateFileOutputFormat() {
        val defaultId = R.id.all
        val oldValue = this.pref.getInt("file_output_format", defaultId)

        if (HttpChain.isValidFormat(oldValue)) return // already migrated

        val newValue = when (oldValue) {
            R.id.cb_mp3 -> 1
            R.id.cb_m4a -> 2
            R.id.cb_wav -> 3
            R.id.cb_flac -> 4
            else -> 0
        }
        // The androidx edit block applies asynchronously and also sets "file_format_key_update".
        this.pref.edit {
            this.putInt("file_output_format", newValue)
            this.putBoolean("file_format_key_update", true)
        }
    }

    /**
     * Runs once, guarded by "sort_mode_updated"; a missing "dl_sort" reads R.id.sort_date and maps
     * to 1 through the else branch.
     */
    private fun migrateSortMode() {
        if (this.pref.getBoolean("sort_mode_updated", false)) return

        val oldValue = this.pref.getInt("dl_sort", R.id.sort_date)
        val newValue = when (oldValue) {
            R.id.sort_old -> 3
            R.id.sort_st -> 2
            R.id.sort_custom -> 4
            else -> 1
        }
        this.pref.edit()
                .putBoolean("sort_mode_updated", true)
                .apply()
        PlayBack(this).saveSortMode(newValue)
    }

    private fun initPlayBack() = PlayBack(this).initialize()

    /**
     * Ensures at least one RealmArea row exists; the transaction runs only when findFirst returns
     * null, and inserts an area with code 0, empty name and version 1.
     */
    private fun createRealmArea() = this.realm.where(RealmArea::class.java).findFirst() ?: this.realm.executeTransaction {
        it.copyToRealm(RealmArea())
    }
}
