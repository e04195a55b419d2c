/*
 * Drives the staff app under Robolectric against the school server stub from WithSchoolServer:
 * each test signs in, opens the overflow menu and checks the alert, dialog or started activity
 * that follows. The required-update test writes a changed copy of the stub data, restarts the stub
 * on it, and follows the offer through the download to the installer intent.
 */
package com.lanlero.schoolmanager

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Jobs 13 and 14: the app update check and install, and the full school system. */
class UpdateTest : WithSchoolServer() {

    /**
     * Waiting for the class screen makes sure sign-in has finished before any menu item is picked.
     */
    private fun home() {
        launch()
        signIn("amina", "chalk2026")
        waitForScreen("Form 2 East · MAT")
    }

    @Test
    fun checkingSaysThisIsTheLatestVersionOrThatItCouldNotCheck() {
        home()
        menu("Check for app update")
        assertEquals("You have the latest version.", alert())
        // With the stub stopped the second check cannot connect, so the app reports the failure;
        // the later stopStub in @After finds stub null and does nothing.
        stopStub()
        menu("Check for app update")
        assertEquals("Couldn't check for updates. Check the internet connection.", alert())
    }

    @Test
    fun aRequiredUpdateCannotBeDismissedAndIsDownloadedForTheInstaller() {
        // The changed data goes to target/ so stubs/school.json stays as the other tests expect
        // it.
        val data = JSONObject(File("stubs/school.json").readText())
        data.getJSONObject("release").put("version_code", 2).put("version_name", "1.1").put("notes", "Faster uploads").put("required", true)
        File("target/newer-release.json").writeText(data.toString())
        // The @Before stub still holds the port, so it must stop first or startServer's check
        // fails.
        stopStub()
        startServer("target/newer-release.json")
        home()
        menu("Check for app update")
        val offer = dialog()
        assertEquals("Update available: 1.1", shadowOf(offer).title)
        assertTrue(shadowOf(offer).message.startsWith("Faster uploads"))
        assertFalse(shadowOf(offer).isCancelable)
        assertEquals("Close app", offer.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download runs off the main thread; waitFor keeps idling the looper until the
        // installer intent has been started.
        waitFor("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        // The progress dialog is the latest alert; by now it reads 100% and has been dismissed.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Downloading… 100%", (shadowOf(progress).view as TextView).text)
        assertFalse(progress.isShowing)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        // 262144 bytes is 256 × 1024, the size the test expects the saved file to have.
        assertEquals(262144L, File(app.filesDir, "updates/update.apk").length())
        menu("Check for app update")
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the app to close") { activity.isFinishing }
    }

    @Test
    fun theFullSchoolSystemOpensTheServersWebsite() {
        home()
        menu("Open full school system")
        val started = shadowOf(activity).nextStartedActivity
        // Robolectric only records the intent, so the test builds WebActivity from it itself.
        val web = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        val view = web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(app.getString(R.string.server_url), shadowOf(view).lastLoadedUrl)
    }
}
