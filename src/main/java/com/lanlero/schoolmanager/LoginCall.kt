/*
 * Logs in and returns the user profile, protecting marks a different earlier user left on the
 * phone. Switching users is refused while that user still has waiting or conflicting marks.
 * Otherwise the store is cleared, the session saved, and the profile and school code set.
 */
package com.lanlero.schoolmanager

import android.widget.LinearLayout
import org.json.JSONObject

/** Signs in, refusing while another user's unsent marks are still on the phone. */
class LoginCall(
    private val activity: StaffActivity, private val school: String, private val username: String,
     private val password: String,  private val previousUserId: String,  private val card: LinearLayout
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        val reply = Api.call(activity, "/api/auth/login", JSONObject().put("school", school).put("username", username).put("password", password))
        val me = reply.obj
        val id = me.optJSONObject("user")?.optString("id").orEmpty()
        // An empty previousUserId means there was no earlier user, so the check is skipped.
        if (previousUserId.isNotEmpty() && previousUserId != id && (activity.store.waitingTotal() != 0 || activity.store.conflictTotal() != 0)) {
            throw IllegalStateException(
                "Marks entered by ${activity.session.profile.optJSONObject("user")?.optString("name")} " +
                    "are still on this phone. They must sign in and upload them first."
            )
        }
        if (previousUserId.isNotEmpty() && previousUserId != id) activity.store.clear()
        if (!activity.session.save(reply)) {
            throw IllegalStateException("The server didn't start a session. Try again.")
        }
        activity.run {
            session.profile = me
            session.schoolCode = school
            // A failed marks refresh is swallowed so the login still succeeds.
            runCatching { MarksSync.refresh(this) }
        }
        return me
    }
}
