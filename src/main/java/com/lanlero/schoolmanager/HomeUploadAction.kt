/*
 * A no-argument action that calls uploadNow on the held activity.
 */
package com.lanlero.schoolmanager

private class HomeUploadAction(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() { activity.uploadNow() }
}
