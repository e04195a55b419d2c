/*
 * Downloads a release on the IO dispatcher and posts its percent progress to the label on the UI
 * thread. It then dismisses the dialog and either installs the file or shows the failure message.
 */
package com.lanlero.schoolmanager

import android.app.AlertDialog
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadAndInstall(dialog: AlertDialog, activity: StaffActivity, release: AppRelease, progress: TextView) {
    val file = withContext(Dispatchers.IO) {
        runCatching {
            Updater.download(activity, release) { p ->
                activity.runOnUiThread { progress.text = "Downloading… $p%" }
            }
        }
    }
    dialog.dismiss()
    file.onSuccess { Updater.install(activity, it) }
    file.exceptionOrNull()?.let { activity.ui.alert(it.message ?: "Download failed") }
}
