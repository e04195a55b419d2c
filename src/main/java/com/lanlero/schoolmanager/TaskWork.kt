package com.lanlero.schoolmanager

/** Runs one unit of background work. */
internal suspend fun taskWork(work: () -> Any?): Any? = work()
