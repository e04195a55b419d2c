package com.lanlero.schoolmanager

import android.widget.EditText
import org.json.JSONObject

/** What signing in does once it has worked. */
class LoginSuccess(private val pass: EditText, private val activity: StaffActivity) : (JSONObject) -> Unit {
    /**
     * The password field is emptied before the activity starts.
     */
    override fun invoke(it: JSONObject) {
        pass.setText("")
        activity.start()
    }
}
