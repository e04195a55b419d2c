/*
 * After an upload, reopens the sheet and toasts how many were uploaded, or "Nothing waiting" when
 * the count is zero or below.
 */
package com.lanlero.schoolmanager

import android.widget.Toast

private class SheetUploadDone(
    private val activity: StaffActivity,
    private val sheet: SheetInfo
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        activity.sheet(sheet)
        Toast.makeText(
            activity,
            if (n > 0) "$n uploaded" else "Nothing waiting",
            Toast.LENGTH_SHORT
        ).show()
    }
}
