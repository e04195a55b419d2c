package com.lanlero.schoolmanager

import android.content.Context
import org.json.JSONObject

/** The signed-in staff member's session, kept on the phone. */
fun staffSession(context: Context) = StaffSession(context)

class StaffSession(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** The session cookie the server started at sign-in, "" when signed out. */
    val cookie: String get() = prefs.getString("cookie", "").orEmpty()

    val signedIn get() = cookie.isNotEmpty()

    /** What the server said of the user at sign-in; kept after sign-out for the next sign-in. */
    var profile: JSONObject
        get() = JSONObject(prefs.getString("profile", null) ?: "{}")
        set(value) = prefs.edit().putString("profile", value.toString()).apply()

    var schoolCode: String
        get() = prefs.getString("school", "").orEmpty()
        set(value) = prefs.edit().putString("school", value).apply()

    /** Keeps the session cookie of a login reply; false when the reply started none. */
    fun save(reply: ApiReply): Boolean {
        val cookie = reply.cookie ?: return false
        prefs.edit().putString("cookie", cookie).apply()
        return true
    }

    /** Ends the session on the phone; the profile and school code stay for the sign-in screen. */
    fun clear() = prefs.edit().remove("cookie").apply()
}
