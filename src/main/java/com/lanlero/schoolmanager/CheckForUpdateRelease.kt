/*
 * Runs Updater.check for the activity, returning any thrown exception inside a Result.
 */
package com.lanlero.schoolmanager

suspend fun StaffActivity.checkForUpdateRelease() = runCatching { Updater.check(this) }
