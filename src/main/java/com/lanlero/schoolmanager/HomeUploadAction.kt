package com.lanlero.schoolmanager

/**
 * Lets uploadNow be passed where a () -> Unit is expected.
 */
private class HomeUploadAction(private val value: StaffActivity) : () -> Unit {
    override fun invoke() { value.uploadNow() }
}
