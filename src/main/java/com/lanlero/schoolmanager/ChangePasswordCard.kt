/*
 * Builds the password-change card by adding the three password fields, a save button and a
 * sign-out button to the given layout. Saving checks that the two new entries match, then gives
 * task a call that posts the change and refetches the profile with the session cookie; the handler
 * stores that profile and goes home.
 */
package com.lanlero.schoolmanager

import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

/** Changing your own password, and the way out. */
class ChangePasswordCard(
    private val current: EditText, private val next: EditText, private val again: EditText, private val activity: StaffActivity
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        activity.run {
            card.run {
                addView(current)
                addView(next)
                addView(again)
                addView(ui.button("Save password") {
                    // A mismatch marks the confirmation field and returns before any request is
                    // sent.
                    if (next.text.toString() != again.text.toString()) {
                        again.error = "The new passwords don't match"
                        return@button
                    }
                    task({
                        Api.call(activity, "/api/auth/password", JSONObject().put("current", current.text.toString()).put("next", next.text.toString()), session.cookie)
                        Api.call(activity, "/api/auth/me", cookie = session.cookie).obj
                    }) { me: JSONObject ->
                        session.profile = me
                        home()
                    }
                }, ui.spaced(12))
                addView(
                    ui.button("Sign out", primary = false, action = activity::signOut),
                    ui.spaced(8)
                )
            }
        }
    }
}
