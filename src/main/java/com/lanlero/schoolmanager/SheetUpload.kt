/*
 * Background work that returns MarksSync.upload's Int result for the activity.
 */
package com.lanlero.schoolmanager

private class SheetUpload(private val activity: StaffActivity) : () -> Int {
    override fun invoke() = MarksSync.upload(activity)
}
