/*
 * On a failed upload, alerts activity.problem's message, then reopens the same sheet.
 */
package com.lanlero.schoolmanager

private class SheetUploadError(
    private val activity: StaffActivity,
    private val sheet: SheetInfo
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        activity.ui.alert(activity.problem(e)); activity.sheet(sheet)
    }
}
