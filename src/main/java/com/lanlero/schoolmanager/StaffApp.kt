package com.lanlero.schoolmanager

import android.app.Application

/** Registers the background upload once the process is alive. */
class StaffApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs on every process start, so both calls must tolerate being repeated.
        MarksSync.schedule(this)
        MarksSync.soon(this)
    }
}
