/*
 * Handles a login tap: reads the school code (trimmed, uppercased), the username (trimmed) and the
 * password, and alerts if any is blank. Otherwise it hands LoginCall to activity.task, with
 * LoginFailure and LoginSuccess as handlers.
 */
package com.lanlero.schoolmanager

import android.widget.EditText
import android.widget.LinearLayout

class LoginSubmit(
    private val code: EditText,
    private val user: EditText,
    private val pass: EditText,
    private val activity: StaffActivity,
    private val card: LinearLayout
) : () -> Unit {
    override fun invoke() {
        val c = code.text.toString().trim().uppercase()
        val u = user.text.toString().trim()
        // The password is not trimmed, so spaces typed in it are kept.
        val p = pass.text.toString()
        if (c.isEmpty() || u.isEmpty() || p.isEmpty()) {
            activity.ui.alert("Enter the school code, your username and your password."); return
        }
        // Falls back to an empty id when the profile has no user object.
        val staffId = activity.session.profile.optJSONObject("user")?.optString("id") ?: ""
        activity.task(
            LoginCall(activity, c, u, p, staffId, card),
            failed = LoginFailure(pass, activity),
            done = LoginSuccess(pass, activity)
        )
    }
}
