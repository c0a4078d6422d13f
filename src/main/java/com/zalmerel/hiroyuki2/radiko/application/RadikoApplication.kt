package com.zalmerel.hiroyuki2.radiko.application

import com.zalmerel.hiroyuki2.radiko.Logger
import timber.log.Timber

class RadikoApplication : ApplicationWrapper() {

    override fun initConfig() {
        Timber.plant(Logger.CrashReportTree())
    }

    override fun initServices() {
    }
}
