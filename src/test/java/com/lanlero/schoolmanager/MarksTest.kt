package com.lanlero.schoolmanager

import android.app.job.JobScheduler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 11: home, refresh, upload, opening a class, entering marks, out of, conflicts, background upload. */
class MarksTest : WithSchoolServer() {

    private fun signedInAs(username: String, password: String = "chalk2026") {
        launch()
        signIn(username, password)
        waitForScreen("END OF TERM · TERM 3 2026")
    }

    /** Taps the class card titled [title] and waits for its sheet. */
    private fun open(title: String) {
        var card: View = shown<TextView>().first { it.text == title }
        while (!card.isClickable) card = card.parent as View
        card.performClick()
        waitForScreen("⋮ = absent / exempt")
    }

    private fun box(i: Int, hint: String = "–") = shown<EditText>().filter { it.hint == hint }[i]

    private fun entry(student: String, subject: String = "mat") =
        activity.store.entries("ex1", if (student in listOf("st4", "st5")) "s2" else "s1", subject).first { it.studentId == student }

    private fun toast(text: String) = waitFor("the toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Another teacher's marks, entered on the server. */
    private fun serverMarks(marks: String) = Api.call(app, "/api/marks/upload?exam=ex1",
        JSONObject("""{"stream_id":"s1","subject_id":"mat","out_of":100,"marks":[$marks]}"""), staffCookie("grace", "office2026"))

    @Test
    fun homeGroupsTheClassesByExamAndLetsAManagerSwitchToAllClasses() {
        signedInAs("grace", "office2026")
        assertTrue(showing("✓ Everything is uploaded") && showing("Not downloaded yet: tap to download"))
        assertTrue(showing("Form 2 West · ENG") && !showing("Form 2 East · MAT"))
        click("All classes")
        assertTrue(showing("Form 2 East · MAT") && showing("Form 2 West · MAT") && showing("0/2"))
        click("My classes")
        assertFalse(showing("Form 2 East · MAT"))
    }

    @Test
    fun refreshUploadsFirstThenBringsTheServersMarks() {
        signedInAs("amina")
        open("Form 2 East · MAT")
        box(0).setText("48")
        serverMarks("""{"student_id":"st2","seen":null,"score":71}""")
        activity.home()
        click("Refresh")
        toast("Classes and marks are up to date")
        assertEquals("48", serverScore(staffCookie("grace", "office2026"), "st1").str("score"))
        assertEquals("71", entry("st2").score)
        assertTrue(showing("2/3"))
    }

    @Test
    fun openingAClassDownloadsItAndBackGoesHome() {
        signedInAs("amina")
        assertTrue(activity.store.sheets().all { it.downloadedAt == null })
        open("Form 2 East · ENG")
        assertTrue(showing("Chebet Kiprono") && showing("By paper: Paper 1 (/60.0) · Paper 2 (/40.0)"))
        activity.onBackPressedDispatcher.onBackPressed()
        waitForScreen("On this phone · works offline")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aStudentWhoMovesStreamTakesTheRowAndItsUnsentMarkToTheNewSheet() {
        signedInAs("grace", "office2026")
        click("All classes")
        open("Form 2 East · MAT")
        box(2).setText("44")
        val school = JSONObject(java.io.File("stubs/school.json").readText())
        val streams = school.getJSONArray("streams")
        streams.getJSONObject(1).getJSONArray("students").put(streams.getJSONObject(0).getJSONArray("students").remove(2))
        val moved = java.io.File("target/moved.json").apply { writeText(school.toString()) }
        stopStub()
        startServer(moved.path)
        activity.session.save(ApiReply(JSONObject(), staffCookie("grace", "office2026")))
        MarksSync.download(app, activity.store.sheet("ex1", "s2", "mat")!!)
        assertEquals(listOf("st4", "st5", "st3"), activity.store.entries("ex1", "s2", "mat").map { it.studentId })
        assertTrue(activity.store.entries("ex1", "s2", "mat")[2].run { dirty && score == "44" })
    }

    @Test
    fun marksAreSavedOnThePhoneAtOnceWithFlagsAndPapers() {
        signedInAs("amina")
        open("Form 2 East · MAT")
        box(0).setText("55")
        assertEquals("55", entry("st1").score)
        assertTrue(entry("st1").dirty && showing("1 of 3 entered · 1 saved on phone, uploading when online"))
        box(0).setText("150")
        assertEquals(activity.ui.warn, box(0).currentTextColor)
        val menu = shownViews().first { it.contentDescription == "Absent, exempt or clear for Baraka Mutua" }
        choose(menu, "Absent")
        assertEquals("ABSENT", entry("st2").flag)
        assertTrue(showing("Absent") && box(1).hint == "–" && shown<EditText>().count { it.hint == "–" } == 2)
        choose(menu, "Clear mark")
        assertEquals("", entry("st2").flag)
        activity.home()
        open("Form 2 East · ENG")
        box(0, "P1").setText("45")
        assertEquals(listOf("45", ""), entry("st1", "eng").papers)
        assertTrue(showing("1 of 3 entered"))
    }

    @Test
    fun uploadNowSendsTheMarksAndShowsARefusalOnItsSheetAndCard() {
        signedInAs("amina")
        open("Form 2 East · ENG")
        box(0, "P2").setText("35")
        activity.home()
        open("Form 2 East · MAT")
        box(0).setText("55")
        box(1).setText("150")
        activity.home()
        click("Upload now")
        // The refused sheet keeps its marks; the other sheet's mark still goes.
        toast("1 mark uploaded")
        assertTrue(showing("Not uploaded: Baraka Mutua (Adm 1002): 150 is above the total of 100."))
        open("Form 2 East · MAT")
        assertTrue(showing("Last upload refused: Baraka Mutua (Adm 1002): 150 is above the total of 100."))
        box(1).setText("15")
        click("Upload now")
        toast("2 uploaded")
        val grace = staffCookie("grace", "office2026")
        assertEquals("15", serverScore(grace, "st2").str("score"))
        assertEquals("[null,35]", serverScore(grace, "st1", "eng").str("papers"))
        assertFalse(showing("Last upload refused"))
    }

    @Test
    fun outOfTakesANewTotalAndResendsTheFilledRows() {
        signedInAs("amina")
        open("Form 2 East · MAT")
        box(0).setText("55")
        click("Upload now")
        toast("1 uploaded")
        fun outOf(total: String) = field("100").run { setText(total); onFocusChangeListener.onFocusChange(this, false) }
        for (refused in listOf("0", "abc", "1001")) {
            outOf(refused)
            assertEquals("100", field("100").text.toString())
        }
        outOf("50")
        assertEquals("1 mark is above 50.0. Fix them first.", alert())
        outOf("60")
        assertEquals(60.0, activity.store.sheet("ex1", "s1", "mat")!!.outOf, 0.0)
        assertTrue(entry("st1").dirty)
        click("Upload now")
        toast("1 uploaded")
        assertEquals("60", serverScore(staffCookie("grace", "office2026"), "st1").str("out_of"))
    }

    @Test
    fun aMarkChangedOnTheServerIsSettledByTheTeacher() {
        signedInAs("amina")
        open("Form 2 East · MAT")
        serverMarks("""{"student_id":"st1","seen":null,"score":40},{"student_id":"st2","seen":null,"flag":"EXEMPT"}""")
        box(0).setText("70")
        box(1).setText("20")
        click("Upload now")
        waitForScreen("Changed on the server by Grace Mwangi: 40. Which should stay?")
        assertTrue(showing("Changed on the server by Grace Mwangi: exempt. Which should stay?") && showing("2 to check above"))
        shown<Button>().first { it.text == "Keep mine" }.performClick()
        shown<Button>().first { it.text == "Use server's" }.performClick()
        assertEquals("EXEMPT", entry("st2").flag)
        assertFalse(entry("st2").dirty)
        click("Upload now")
        toast("1 uploaded")
        assertEquals("70", serverScore(staffCookie("grace", "office2026"), "st1").str("score"))
    }

    @Test
    fun whatWasTypedSinceSendingOrDownloadingStaysOnThePhone() {
        signedInAs("amina")
        open("Form 2 East · MAT")
        box(0).setText("57")
        val (sheet, sent) = activity.store.uploads().single()
        box(0).setText("58")
        activity.store.uploaded(sheet, sent, JSONObject().put("stamp", "v9").put("conflicts", org.json.JSONArray()))
        assertTrue(entry("st1").dirty && entry("st1").stamp == "v9")
        serverMarks("""{"student_id":"st2","seen":null,"score":33}""")
        MarksSync.download(app, sheet)
        assertEquals("58" to "33", entry("st1").score to entry("st2").score)
    }

    @Test
    fun theBackgroundJobUploadsAfterTypingAndKeepsItsOutcome() {
        signedInAs("amina")
        assertEquals("", MarksSync.status(app))
        open("Form 2 East · MAT")
        box(0).setText("66")
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobs.allPendingJobs.any { !it.isPeriodic && it.minLatencyMillis == 5_000L })
        val job = Robolectric.buildService(MarksSync::class.java).create().get()
        job.onStartJob(null)
        waitFor("the background upload") { !entry("st1").dirty }
        assertEquals("66", serverScore(staffCookie("grace", "office2026"), "st1").str("score"))
        assertTrue(MarksSync.status(app), MarksSync.status(app).endsWith(": 1 mark uploaded."))
        box(1).setText("12")
        stopStub()
        job.onStartJob(null)
        waitFor("the failed upload") { MarksSync.status(app).endsWith("failed: no internet connection.") }
        assertTrue(entry("st2").dirty)
    }
}
