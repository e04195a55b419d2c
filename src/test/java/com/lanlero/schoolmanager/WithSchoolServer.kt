/*
 * Starts a Node stub of the school server on the port of R.string.server_url before each test, and
 * stops it and resets MarksStore after. Screen helpers walk the decor view tree to find shown
 * views, fill fields by hint, press buttons by label and pick pop-up menu items; they read the
 * activity field, so launch must run first. waitFor pumps the main looper while the app's
 * background threads work. The Api helpers let a test read server data under another staff
 * member's session.
 */
package com.lanlero.schoolmanager

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.URL

/** Runs the app under Robolectric against a fresh school server stub (stubs/) for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class WithSchoolServer {
    /**
     * Null when no stub runs, which makes stopStub safe to call twice.
     */
    private var stub: Process? = null
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var activity: StaffActivity

    @Before fun startServer() = startServer("stubs/school.json")

    @After fun stopServer() {
        stopStub()
        MarksStore.reset()
    }

    fun stopStub() {
        // Waiting for the process to exit frees the port before the next startServer.
        stub?.run { destroy(); waitFor() }
        stub = null
    }

    fun startServer(data: String) {
        // URL.port is -1 when the URL names no port, and that value would be passed to the stub.
        val port = URL(app.getString(R.string.server_url)).port
        stub = ProcessBuilder("node", "stubs/school-server.js", "$port", data).redirectErrorStream(true).start()
        // Blocks until the stub prints its first line; with stderr merged, a startup error is read
        // here instead and shown by the check.
        val said = stub!!.inputStream.bufferedReader().readLine()
        check(said?.startsWith("School server stub on") == true) { "The stub didn't start on port $port (is one already running?): $said" }
    }

    fun launch(): StaffActivity = Robolectric.buildActivity(StaffActivity::class.java).setup().get().also { activity = it }

    /** Runs the main looper until [done] holds, while background work finishes on its own threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs the tasks queued on the main thread, including callbacks that background work
            // has posted.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // On timeout the failure lists the texts on screen to show where the app stopped.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; the screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }

    /**
     * Depth first, each parent before its children, so the order follows the view tree.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    inline fun <reified V : View> shown() = shownViews().filterIsInstance<V>()
    /**
     * isShown holds only when the view and all its ancestors are visible and attached.
     */
    fun shownViews() = views().filter { it.isShown }
    fun texts() = shown<TextView>().map { it.text.toString() }
    fun showing(text: String) = texts().any { text in it }
    fun field(hint: String) = shown<EditText>().first { it.hint == hint }
    /**
     * The last matching button in tree order is pressed; performClick returns false when no
     * listener is set, failing the assert with the label.
     */
    fun click(label: String) = assertTrue(label, shown<Button>().last { it.text == label }.performClick())
    fun waitForScreen(text: String) = waitFor("\"$text\"") { showing(text) }

    /** The message of the alert that is showing, which is then closed. */
    fun alert(): String {
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message is read before dismiss, so the next alert() waits for a new dialog.
        return shadowOf(dialog).message.toString().also { dialog.dismiss() }
    }

    fun dialog(): AlertDialog {
        waitFor("a dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    fun signIn(username: String, password: String, school: String = "lan01") {
        field("School code").setText(school)
        field("Username").setText(username)
        field("Password").setText(password)
        click("Sign in")
    }

    /** Picks [item] in the pop-up menu that a tap on [anchor] opens. */
    fun choose(anchor: View, item: String) {
        anchor.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if no item has that title.
        val choice = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == item }
        // Calls the menu's listener directly, as a tap on the item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(choice)
    }

    fun menu(item: String) = choose(shownViews().first { it.contentDescription == "Menu" }, item)

    /** Another staff member's session on the stub, for changes made on the server. */
    fun staffCookie(username: String, password: String) = Api.call(app, "/api/auth/login",
        JSONObject().put("school", "LAN01").put("username", username).put("password", password)).cookie!!

    /**
     * Reads the marks sheet for exam ex1, by default stream s1 and subject mat, as the given
     * session sees it.
     */
    fun serverSheet(cookie: String, stream: String = "s1", subject: String = "mat") =
        Api.call(app, "/api/marks/sheet?exam=ex1&stream=$stream&subject=$subject", cookie = cookie).obj

    /**
     * Picks the student's row by id from the sheet; first throws if the student is absent.
     */
    fun serverScore(cookie: String, student: String, subject: String = "mat") =
        objects(serverSheet(cookie, subject = subject).getJSONArray("students")).first { it.str("id") == student }
}
