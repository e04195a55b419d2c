package com.lanlero.schoolmanager

import android.app.job.JobScheduler
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject

/** Jobs 1, 2, 3, 12, 15 and 16: start, sign-in, password change, session expiry, sign-out, Back. */
class SignInTest : WithSchoolServer() {

    /** Amina signed in with Form 2 East · MAT on the phone and a mark of 61 for st1 not yet sent. */
    private fun signedInWithAnUnsentMark() {
        launch()
        signIn("amina", "chalk2026")
        waitForScreen("Form 2 East · MAT")
        MarksSync.download(app, activity.store.sheets().first { it.subjectId == "mat" })
        activity.store.type("ex1", "mat", "st1", "61", "", emptyList())
    }

    @Test
    fun startRegistersTheUploadAndShowsSignInWhereBackCloses() {
        launch()
        val jobs = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertTrue(jobs.any { it.isPeriodic } && jobs.any { !it.isPeriodic })
        assertTrue(showing("Staff sign-in") && showing("by Lanlero"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInRefusesEmptyFieldsAndWrongPasswordsThenDownloadsTheClasses() {
        launch()
        click("Sign in")
        assertEquals("Enter the school code, your username and your password.", alert())
        signIn("amina", "wrong")
        assertEquals("Wrong school code, username or password.", alert())
        signIn("amina", "chalk2026")
        waitForScreen("Form 2 East · MAT")
        assertTrue(showing("Amina Otieno") && showing("Form 2 East · ENG") && !showing("My classes"))
        // Back on home closes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // The next sign-in is filled in with the school code and username.
        launch()
        assertTrue(activity.session.signedIn)
        activity.session.clear()
        activity.start()
        assertEquals("LAN01", field("School code").text.toString())
        assertEquals("amina", field("Username").text.toString())
    }

    @Test
    fun aTemporaryPasswordMustBeChangedBeforeHome() {
        launch()
        signIn("peter", "temp1234")
        waitForScreen("Choose a new password")
        field("Current (temporary) password").setText("temp1234")
        field("New password (at least 8 characters)").setText("newpass99")
        field("New password again").setText("newpass98")
        click("Save password")
        assertEquals("The new passwords don't match", field("New password again").error)
        field("Current (temporary) password").setText("guess")
        field("New password again").setText("newpass99")
        click("Save password")
        assertEquals("The current password is wrong.", alert())
        field("Current (temporary) password").setText("temp1234")
        click("Save password")
        waitForScreen("Marks entry")
        assertFalse(activity.session.profile.getJSONObject("user").getBoolean("mustChangePassword"))
        assertTrue(staffCookie("peter", "newpass99").isNotEmpty())
    }

    @Test
    fun aSignOutOfferedOnThePasswordScreenSignsOut() {
        launch()
        signIn("peter", "temp1234")
        waitForScreen("Choose a new password")
        click("Sign out")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForScreen("Staff sign-in")
        assertFalse(activity.session.signedIn)
    }

    @Test
    fun anEndedSessionShowsSignInAndKeepsTheMarksFromAnotherUser() {
        signedInWithAnUnsentMark()
        Api.call(app, "/api/auth/logout", JSONObject(), activity.session.cookie)
        activity.home()
        click("Upload now")
        assertEquals("Your session has ended. Sign in again; marks on this phone are kept.", alert())
        waitForScreen("Staff sign-in")
        signIn("brian", "chalk2026")
        assertEquals("Marks entered by Amina Otieno are still on this phone. They must sign in and upload them first.", alert())
        signIn("amina", "chalk2026")
        waitForScreen("1 mark saved on this phone")
        click("Upload now")
        waitForScreen("Everything is uploaded")
        assertEquals("61", serverScore(staffCookie("grace", "office2026"), "st1").str("score"))
    }

    @Test
    fun signOutIsRefusedWhileMarksWaitThenClearsThePhone() {
        signedInWithAnUnsentMark()
        activity.home()
        menu("Sign out")
        assertEquals("1 mark haven't uploaded yet. Connect to the internet and upload before signing out, so nothing is lost.", alert())
        click("Upload now")
        waitForScreen("Everything is uploaded")
        val cookie = activity.session.cookie
        menu("Sign out")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForScreen("Staff sign-in")
        assertTrue(activity.store.sheets().isEmpty())
        waitFor("the server's session to end") {
            runCatching { Api.call(app, "/api/auth/me", cookie = cookie) }.exceptionOrNull().let { it is ApiException && it.code == 401 }
        }
    }
}
