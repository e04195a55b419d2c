package com.lanlero.schoolmanager

import org.json.JSONObject

/** Sign out on the server (best effort). */
suspend fun signOutCall(activity: StaffActivity, cookie: String) {
    // Failures are swallowed, so a network or server error never reaches the caller.
    runCatching { Api.call(activity, "/api/auth/logout", JSONObject(), cookie) }
}
