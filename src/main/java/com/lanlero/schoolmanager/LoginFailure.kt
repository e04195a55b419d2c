package com.lanlero.schoolmanager

import android.widget.EditText

/** What signing in does when it fails: the reason, and the password ready to type again. */
class LoginFailure(private val pass: EditText, private val activity: StaffActivity) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        activity.ui.alert(activity.problem(e))
        pass.requestFocus()
        pass.selectAll()
    }
}
