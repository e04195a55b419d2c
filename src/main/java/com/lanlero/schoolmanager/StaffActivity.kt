/*
 * Runs a staff marks-entry app whose screens are all built in code on top of frame(), which
 * replaces the whole content view, so moving between sign-in, password change, the home class list
 * and one class's sheet is just calling the matching method. Slow work goes through task(), which
 * runs one job at a time on the IO dispatcher and hands the result, or a readable message from
 * problem(), back on the main thread. Typed marks go straight to store.type followed by
 * MarksSync.soon, and every screen reads its counts back from store each time it is rebuilt.
 * openSheet and root are shared state: the back callback reads openSheet, and the sheet's "Out of"
 * box compares its page against root to tell whether its screen is still showing.
 */
package com.lanlero.schoolmanager

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * Marks entry for staff: classes are downloaded to the phone, marks are saved
 * there first and uploaded when there is a connection. A mark changed on the
 * server is shown as a conflict and only replaced when the teacher chooses.
 */
class StaffActivity : ComponentActivity() {

    /**
     * Built on first use, which comes after onCreate has begun, so the activity can serve as a
     * Context by then; session and store below work the same way.
     */
    val ui by lazy { Ui(this) }
    val session by lazy { staffSession(this) }
    val store by lazy { MarksStore.get(this) }

    /**
     * Set afresh by every frame() call to the current screen's outermost view, so a view whose
     * parent is not this root belongs to a screen that has already been replaced.
     */
    private lateinit var root: LinearLayout
    /**
     * True while a task() job runs; a second task() call in that time returns at once and its work
     * is dropped without any message.
     */
    private var busy = false

    /** Whether home lists every class rather than only the teacher's own. */
    private var showAll = false

    /** The class being entered on the "sheet" screen, null on the home list. */
    private var openSheet: SheetInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before start() builds the first screen, so back is handled from the very
        // first screen on.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On a class sheet, back returns to the home list; on any other screen, sign-in
                // and password change included, it closes the activity.
                if (openSheet != null) { openSheet = null; home() } else finish()
            }
        })
        start()
    }

    /** When signed in, schedules an upload and quietly checks for an app update. */
    override fun onResume() {
        super.onResume()
        if (session.signedIn) {
            // A zero delay asks for the upload straight away on each return to the app, while the
            // quiet update check shows a dialog only when a newer release is found.
            MarksSync.soon(this, 0L)
            checkForUpdate(quiet = true)
        }
    }

    fun start() {
        // Picks the first screen: sign-in without a session, the password screen when the
        // profile's user object has mustChangePassword true, otherwise home; a missing user object
        // or flag counts as false.
        if (!session.signedIn) login()
        else if (session.profile.optJSONObject("user")?.optBoolean("mustChangePassword") == true)
            changePassword()
        else home()
    }

    // ── Scaffolding ──────────────────────────────────────────────────────────

    /** A padded screen column, inside a ScrollView unless [scroll] is false. */
    private fun frame(scroll: Boolean = true): LinearLayout {
        // Each call discards the previous screen; the new root is installed by setContentView
        // below and callers add their views to the returned column.
        root = ui.column().apply { setBackgroundColor(ui.bg) }
        ui.fitBars(root)
        val col = ui.column().apply { setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24)) }
        // Height 0 with weight 1 lets the content take all the space the root leaves. The
        // non-scrolling form is for the sheet screen, which supplies its own ScrollView for the
        // rows so its header and bottom bar stay fixed.
        if (scroll) {
            root.addView(
                ScrollView(this).apply { isFillViewport = true; addView(col) },
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            )
        } else {
            root.addView(col, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        return col
    }

    /**
     * Runs work on the IO dispatcher, then done or failed on the main thread through
     * lifecycleScope, so the job is tied to the activity's lifetime. Only Exception subclasses
     * reach failed; by default they are shown in an alert using problem()'s wording.
     */
    fun <T> task(work: () -> T, failed: (Exception) -> Unit = { ui.alert(problem(it)) }, done: (T) -> Unit) {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            // busy is cleared before either callback runs, so a callback that rebuilds a screen or
            // starts another task is not blocked by the job that just ended.
            try { val r = withContext(Dispatchers.IO) { work() }; busy = false; done(r) }
            catch (e: Exception) { busy = false; failed(e) }
        }
    }

    /** A readable message for a failed request instead of raw exception text. */
    fun problem(e: Exception): String = when (e) {
        is ApiException -> if (e.code == 401 && session.signedIn)
            "Your session has ended. Sign in again; marks on this phone are kept."
        else e.message ?: "The server refused the request"
        is IOException -> "No internet connection. Marks you type are kept on this phone and upload when you're back online."
        else -> e.message ?: "Something went wrong"
    }

    // ── Sign-in ──────────────────────────────────────────────────────────────

    private fun login() {
        val col = frame()
        col.addView(ui.text("SCHOOL MANAGER", 13f, true, ui.navy))
        col.addView(ui.text("Marks entry,\neven offline.", 30f, true)
            .apply { setPadding(0, ui.dp(6), 0, ui.dp(4)) })
        col.addView(ui.text("Download your classes, enter marks anywhere, and they upload when you're back online.", 15f, color = ui.muted))
        col.addView(ui.gap(18))

        // The school code and the last username come from the stored session, so a returning
        // teacher usually types only the password.
        val code = ui.input("School code", session.schoolCode, singleLine = true)
        val user = ui.input("Username", session.profile.optJSONObject("user")?.optString("username") ?: "")
        val pass = ui.input("Password", password = true)
        col.addView(ui.card {
            addView(ui.text("Staff sign-in", 20f, true))
            addView(code); addView(user); addView(pass)
            addView(ui.text(
                "Use the same details as the school website. Signing in needs internet.",
                13f, color = ui.muted
            ))
            // Each tap builds a LoginSubmit from the three inputs, the activity and this card, and
            // invokes it at once.
            addView(ui.button("Sign in") { LoginSubmit(code, user, pass, this@StaffActivity, this)() }, ui.spaced(12))
        }, ui.full())
        col.addView(ui.byLanlero(), ui.full())
    }

    private fun changePassword() {
        val col = frame()
        col.addView(ui.text("Choose a new password", 24f, true))
        col.addView(ui.text(
            "The school set a temporary password for you. Choose your own to continue.",
            15f, color = ui.muted
        ))
        val current = ui.input("Current (temporary) password", password = true)
        val next = ui.input("New password (at least 8 characters)", password = true)
        val again = ui.input("New password again", password = true)
        // ChangePasswordCard is built from the three fields and the activity, then invoked with
        // the card as its argument to fill it.
        col.addView(ui.card { ChangePasswordCard(current, next, again, this@StaffActivity)(this) }, ui.spaced(14))
    }

    fun signOut() {
        // Unsynced marks would be lost with the profile, so refuse.
        val waiting = store.waitingTotal() + store.conflictTotal()
        // Conflicts count as not uploaded too, so a phone with 2 waiting marks and 1 conflict
        // reports 3 and stays signed in.
        if (waiting > 0) {
            ui.alert(
                "$waiting mark${if (waiting != 1) "s" else ""} haven't uploaded yet. " +
                        "Connect to the internet and upload before signing out, so nothing is lost."
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Sign out?")
            .setMessage("The class lists on this phone are removed. You can download them again after signing in.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign out") { _, _ ->
                // The cookie is read before the local wipe, which does not
                // wait for the request.
                val cookie = session.cookie
                // The request runs in the background and is not awaited; the local clearing below
                // happens immediately on the main thread whether or not it succeeds.
                lifecycleScope.launch(Dispatchers.IO) { signOutCall(this@StaffActivity, cookie) }
                // Class lists and marks go first, then the session, then the sign-in screen is
                // built from the cleared session.
                store.clear()
                session.clear()
                login()
            }
            .show()
    }

    // ── Home: the classes and exams open for this teacher ────────────────────

    fun home() {
        // Cleared here as well as by the back callback, so from this list back always closes the
        // app, however home was reached.
        openSheet = null
        val col = frame()
        val profile = session.profile
        val user = profile.optJSONObject("user")
        val school = profile.optJSONObject("school")
        val perms = profile.optJSONArray("permissions")
        // perms!! is reached only when the range is non-empty, which needs perms to be non-null; a
        // missing array gives 0 until 0 and canAll false. Only the exact string "exams.manage"
        // counts.
        val canAll = (0 until (perms?.length() ?: 0)).any { perms!!.getString(it) == "exams.manage" }

        val head = ui.row()
        head.addView(ui.column().apply {
            // Falls back to "School Manager" when the school object or its name is missing or
            // empty.
            addView(ui.text(school?.optString("name").orEmpty().ifEmpty { "School Manager" }, 13f, true, ui.navy))
            addView(ui.text("Marks entry", 26f, true))
            addView(ui.text(user?.optString("name").orEmpty(), 14f, color = ui.muted))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        head.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_menu)
                background = null
                contentDescription = "Menu"
                // The menu button anchors the popup built by menu() to itself.
                setOnClickListener { menu(it) }
            },
            LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))
        )
        col.addView(head)

        // What is waiting to upload, in plain words, with the refresh action.
        val waiting = store.waitingTotal()
        val conflicts = store.conflictTotal()
        col.addView(ui.card {
            // Conflicts outrank waiting marks in the background, heading and text colour, so 3
            // waiting with 1 conflict shows "⚠ 1 mark to check"; the waiting count appears only
            // when there are no conflicts.
            background = ui.rounded(
                when {
                    conflicts > 0 -> 0xFFFFF4E0.toInt()
                    waiting > 0 -> 0xFFEEF3FB.toInt()
                    else -> 0xFFE8F5EE.toInt()
                }, ui.line
            )
            addView(
                ui.text(
                    when {
                        conflicts > 0 -> "⚠ $conflicts mark${if (conflicts != 1) "s" else ""} to check"
                        waiting > 0 -> "$waiting mark${if (waiting != 1) "s" else ""} saved on this phone"
                        else -> "✓ Everything is uploaded"
                    },
                    16f, true,
                    when { conflicts > 0 -> ui.warn; waiting > 0 -> ui.navy; else -> ui.good }
                )
            )
            // With nothing waiting, the second line shows MarksSync's status text, or a fixed
            // explanation when that status is empty.
            addView(
                ui.text(
                    when {
                        conflicts > 0 -> "Someone changed these marks on the website too. Open the class to choose which to keep."
                        waiting > 0 -> "They upload by themselves when there's internet."
                        else -> MarksSync.status(this@StaffActivity)
                            .ifEmpty { "Marks you enter are saved on the phone first, then uploaded." }
                    },
                    13f, color = ui.muted
                )
            )
            addView(ui.row().apply {
                setPadding(0, ui.dp(8), 0, 0)
                addView(
                    ui.button("Refresh", false) { refresh() },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = ui.dp(8) }
                )
                addView(ui.button("Upload now") { uploadNow() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
        }, ui.spaced(14))

        // Managers may switch between their own classes and all classes;
        // with none of their own, all are shown.
        val sheets = store.sheets()
        // Once set here for a manager whose downloaded classes all belong to others, showAll stays
        // true until "My classes" is tapped, even after classes of their own arrive.
        if (canAll && sheets.none { it.mine } && sheets.isNotEmpty()) showAll = true
        // The toggle is offered only when at least one class belongs to someone else, since
        // otherwise both choices show the same list.
        if (canAll && sheets.any { !it.mine }) {
            col.addView(ui.row().apply {
                setPadding(0, ui.dp(12), 0, 0)
                // Each button is drawn selected when its value equals showAll; a tap stores that
                // value and rebuilds the whole screen.
                for ((everything, label) in listOf(false to "My classes", true to "All classes")) {
                    addView(
                        ui.button(label, showAll == everything) {
                            showAll = everything; home()
                        },
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                            .apply { if (!everything) rightMargin = ui.dp(8) }
                    )
                }
            })
        }

        // A class with waiting marks or conflicts stays listed even in "My classes" mode, so
        // unsent work can't be hidden by the filter.
        val shown = sheets.filter { showAll || it.mine || it.waiting > 0 || it.conflicts > 0 }
        // The empty card tells apart nothing downloaded at all from classes that exist but none of
        // which are shown.
        if (shown.isEmpty()) {
            col.addView(ui.card {
                addView(ui.text(
                    if (sheets.isEmpty()) "No classes on this phone yet"
                    else "No classes of yours in the open exams",
                    17f, true
                ))
                addView(ui.text(
                    if (sheets.isEmpty())
                        "Tap Refresh while online to download the open exams and your classes.\n\n" +
                                "Only exams the principal has opened for marks entry appear here."
                    else
                        "You aren't the subject teacher for any class in the open exams. " +
                                "Ask the school office to assign your subjects.",
                    14f, color = ui.muted
                ))
            }, ui.spaced(14))
        }

        // Grouped by exam.
        for ((_, group) in shown.groupBy { it.examId }) {
            // groupBy keeps exams in the order their first sheet appears and the sheets inside
            // each group in store order; the heading uses the first sheet's exam name.
            col.addView(
                ui.text(group.first().examName.uppercase(), 13f, true, ui.muted)
                    .apply { setPadding(ui.dp(4), ui.dp(18), 0, ui.dp(6)) }
            )
            group.forEach { col.addView(sheetCard(it), ui.spaced(8)) }
        }

        // The footer holds the sync status only while something is waiting or conflicted;
        // otherwise it is an empty text view.
        col.addView(
            ui.text(MarksSync.status(this).takeIf { waiting + conflicts > 0 } ?: "", 12f, color = ui.muted)
                .apply { setPadding(ui.dp(4), ui.dp(14), 0, 0) }
        )
    }

    private fun sheetCard(sh: SheetInfo) = ui.card {
        isClickable = true
        // A tap anywhere on the card goes through open(), which downloads the class first when
        // needed.
        setOnClickListener { open(sh) }
        // The server's count until the class is downloaded, this phone's
        // count after that.
        val entered = if (sh.downloadedAt != null) sh.enteredHere else sh.enteredOnServer
        addView(ui.row().apply {
            addView(
                ui.text("${sh.classLabel} · ${sh.subjectShort}", 17f, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
            // The count takes the good colour only when entered reaches the student count and that
            // count is above zero, so an empty class showing 0/0 keeps the other colour.
            addView(ui.text("$entered/${sh.students}", 15f, true,
                if (entered >= sh.students && sh.students > 0) ui.good else ui.navy))
        })
        addView(ui.text(sh.subjectName, 13f, color = ui.muted))
        // Parts are joined with " · ", e.g. 1 conflict and 2 waiting gives "⚠ 1 to check · 2
        // waiting to upload"; a downloaded class with neither gives "On this phone · works
        // offline".
        val bits = mutableListOf<String>()
        if (sh.conflicts > 0) bits += "⚠ ${sh.conflicts} to check"
        if (sh.waiting > 0) bits += "${sh.waiting} waiting to upload"
        if (sh.downloadedAt == null) bits += "Not downloaded yet: tap to download"
        else if (sh.waiting == 0 && sh.conflicts == 0) bits += "On this phone · works offline"
        addView(ui.text(bits.joinToString(" · "), 13f, sh.conflicts > 0,
            when { sh.conflicts > 0 -> ui.warn; sh.waiting > 0 -> ui.navy; else -> ui.muted }))
        if (sh.error.isNotEmpty()) {
            addView(ui.text("Not uploaded: ${sh.error}", 13f, true, ui.bad))
        }
        // Progress bar drawn with two views.
        addView(
            FrameLayout(this@StaffActivity).apply {
                background = ui.rounded(ui.line, radius = 4)
                // Example: 18 entered of 24 gives 0.75; 30 of 24 is held at 1, and 0 students
                // gives 0, so the fill never runs past its track.
                val frac = if (sh.students > 0)
                    (entered.toFloat() / sh.students).coerceIn(0f, 1f) else 0f
                val fill = View(this@StaffActivity).apply {
                    background = ui.rounded(if (frac >= 1f) ui.good else ui.navy, radius = 4)
                }
                // The fill starts with zero width because the track's width is not known until
                // layout.
                addView(fill, FrameLayout.LayoutParams(0, MATCH_PARENT))
                // Posted so it runs after layout, when width is real; a 300-pixel track at 0.75
                // gets a 225-pixel fill.
                post { fill.layoutParams = FrameLayout.LayoutParams(
                    (width * frac).toInt(), MATCH_PARENT) }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(6)).apply { topMargin = ui.dp(8) }
        )
    }

    private fun menu(anchor: View) {
        // Items are matched by title text in the listener, so a label must be changed in both the
        // add call and the when branch.
        PopupMenu(this, anchor).apply {
            menu.add("Open full school system")
            menu.add("Check for app update")
            menu.add("Sign out")
            setOnMenuItemClickListener { item ->
                when (item.title) {
                    "Open full school system" -> startActivity(Intent(this@StaffActivity, WebActivity::class.java))
                    "Check for app update" -> checkForUpdate(quiet = false)
                    "Sign out" -> signOut()
                }
                // Returns true for every item, so any click is treated as handled.
                true
            }
            show()
        }
    }

    /** Upload first, then refresh the class list. */
    fun refresh() = task(
        { MarksSync.upload(this); MarksSync.refresh(this) },
        {
            // On a 401 the session is cleared and sign-in is shown.
            if (it is ApiException && it.code == 401) { ui.alert(problem(it)); session.clear(); login() }
            else { ui.alert(problem(it)); home() }
        }
    ) {
        // Reached only when both the upload and the list refresh finished; a failed upload skips
        // the refresh and goes to the failure branch.
        home()
        Toast.makeText(this, "Classes and marks are up to date", Toast.LENGTH_SHORT).show()
    }

    fun uploadNow() = task(
        { MarksSync.upload(this) },
        {
            // As in refresh, a 401 clears only the session, not store, so marks typed offline
            // survive to the next sign-in.
            if (it is ApiException && it.code == 401) { ui.alert(problem(it)); session.clear(); login() }
            else { ui.alert(problem(it)); home() }
        }
    ) {
        // it is upload's return value used as a count: 1 gives "1 mark uploaded", 3 gives "3 marks
        // uploaded", 0 gives "Nothing waiting to upload".
        home()
        Toast.makeText(
            this,
            if (it > 0) "$it mark${if (it != 1) "s" else ""} uploaded" else "Nothing waiting to upload",
            Toast.LENGTH_SHORT
        ).show()
    }

    // ── A class's mark sheet ─────────────────────────────────────────────────

    private fun open(sh: SheetInfo) {
        // A class not yet on the phone is downloaded on tap.
        if (sh.downloadedAt == null) {
            // The sheet is read again from store by exam, stream and subject ids rather than
            // reusing the passed info, whose download time is still null; when store has no such
            // sheet, nothing opens. A tap while another task runs is ignored.
            task({ MarksSync.download(this, sh) }) { _ ->
                store.sheet(sh.examId, sh.streamId, sh.subjectId)?.let { sheet(it) }
            }
        } else sheet(sh)
    }

    /** The entry screen for one class and subject. */
    fun sheet(info: SheetInfo) {
        // Set before the lookup so back from this screen goes home; when store lacks the sheet,
        // home() clears it again.
        openSheet = info
        val sh = store.sheet(info.examId, info.streamId, info.subjectId) ?: return home()
        // Non-scrolling, because the student rows get their own ScrollView below and the header
        // and bottom bar must stay in view.
        val page = frame(scroll = false)

        page.addView(ui.row().apply {
            addView(ui.button("‹ Back", false) { home() }, LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(44)))
            addView(ui.column().apply {
                setPadding(ui.dp(12), 0, 0, 0)
                addView(ui.text("${sh.classLabel} · ${sh.subjectShort}", 19f, true))
                addView(ui.text(sh.examName, 13f, color = ui.muted))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })

        page.addView(ui.row().apply {
            setPadding(0, ui.dp(10), 0, ui.dp(6))
            if (sh.papers.isEmpty()) {
                // "Out of" is editable when the subject has no papers; it is
                // checked and saved when the box loses focus.
                addView(ui.text("Out of", 14f, color = ui.muted))
                // The total is shown without a trailing ".0", so 100.0 appears as "100" while 12.5
                // stays as it is.
                val outOf = ui.input("100", sh.outOf.toString().removeSuffix(".0")).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL
                    gravity = Gravity.CENTER
                    // Acting on focus loss rather than on every keystroke means a half-typed
                    // total, such as "1" on the way to "150", is never checked or saved.
                    setOnFocusChangeListener { _, focused ->
                        if (focused) return@setOnFocusChangeListener
                        val v = text.toString().toDoubleOrNull()
                        // Accepted totals are above 0 and at most 1000; blank, non-numeric or
                        // out-of-range text puts the stored total back without saving.
                        if (v == null || v <= 0 || v > 1000) {
                            setText(sh.outOf.toString().removeSuffix(".0")); return@setOnFocusChangeListener
                        }
                        if (v == sh.outOf) return@setOnFocusChangeListener
                        // Refuse if it would leave an entry above the new total.
                        val over = store.entries(sh.examId, sh.streamId, sh.subjectId)
                            .count { (it.score.toDoubleOrNull() ?: 0.0) > v }
                        if (over > 0) {
                            ui.alert("$over mark${if (over == 1) " is" else "s are"} above $v. Fix them first.")
                            setText(sh.outOf.toString().removeSuffix(".0")); return@setOnFocusChangeListener
                        }
                        // Saved and queued before any rebuild. The later parent check works
                        // because frame() installs a new root, so a page from a replaced screen
                        // still hangs off the old one.
                        store.setOutOf(sh.examId, sh.streamId, sh.subjectId, v)
                        MarksSync.soon(this@StaffActivity)
                        // The screen is rebuilt so every box warns against the new total, unless
                        // the focus went because another screen is replacing this one.
                        if (page.parent === root) sheet(sh.copy(outOf = v))
                    }
                }
                addView(outOf, LinearLayout.LayoutParams(ui.dp(76), WRAP_CONTENT).apply { leftMargin = ui.dp(8) })
            } else {
                addView(ui.text(
                    "By paper: " + sh.papers.joinToString(" · ") { p -> "${p.name} (/${p.outOf})" },
                    14f, color = ui.muted
                ))
            }
            // An empty view with weight 1 pushes the ⋮ hint to the right edge.
            addView(View(this@StaffActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(ui.text("⋮ = absent / exempt", 12f, color = ui.muted))
        })

        val rows = ui.column()
        val entries = store.entries(sh.examId, sh.streamId, sh.subjectId)
        val status = ui.text("", 13f, color = ui.muted)
        // Reads entries from store on every call rather than the list loaded below, so the line
        // reflects each save. Example: 30 entries, 25 filled, 2 dirty without conflict and 1
        // conflict give "25 of 30 entered · 1 to check above, 2 waiting".
        fun refreshStatus() {
            val e = store.entries(sh.examId, sh.streamId, sh.subjectId)
            val unsaved = e.count { it.dirty && it.conflict == null }
            val filled = e.count { it.hasValue }
            val conflict = e.count { it.conflict != null }
            val saved = when {
                conflict > 0 -> "$conflict to check above" + if (unsaved > 0) ", $unsaved waiting" else ""
                unsaved > 0 -> "$unsaved saved on phone, uploading when online"
                else -> "all uploaded"
            }
            status.text = "$filled of ${e.size} entered · $saved"
        }
        var lastBox: EditText? = null
        entries.forEach { e ->
            val row = studentRow(sh, e) { refreshStatus() }
            // Each row's tag is its last mark box, so after the loop lastBox is the final row's
            // last box.
            row.tag?.let { lastBox = it as EditText }
            rows.addView(row)
        }
        // Its keyboard action becomes Done instead of Next, so moving down the boxes ends by
        // closing the keyboard.
        lastBox?.imeOptions = EditorInfo.IME_ACTION_DONE
        if (entries.isEmpty()) {
            rows.addView(
                ui.text("No students in this class take ${sh.subjectName}.", 15f, color = ui.muted)
                    .apply { setPadding(0, ui.dp(20), 0, 0) }
            )
        }
        page.addView(
            ScrollView(this).apply { addView(rows) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        // Run once the rows exist so the line is right before the first edit; each row's changed
        // callback runs it again.
        refreshStatus()

        page.addView(ui.row().apply {
            setPadding(0, ui.dp(8), 0, 0)
            addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.button("Upload now") {
                // Clearing focus first commits a pending "Out of" edit.
                currentFocus?.clearFocus()
                // Both outcomes rebuild this sheet. sheet() looks the class up in store again, so
                // totals and marks saved since the screen was built still appear.
                task(
                    { MarksSync.upload(this@StaffActivity) },
                    { e ->
                        if (e is ApiException && e.code == 401) {
                            ui.alert(problem(e)); session.clear(); login()
                        } else { ui.alert(problem(e)); sheet(sh) }
                    },
                    { uploaded ->
                        sheet(sh)
                        Toast.makeText(
                            this@StaffActivity,
                            if (uploaded > 0) "$uploaded uploaded" else "Nothing new to upload",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }, LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(44)))
        })
        // Shows why store last refused this class's upload.
        if (sh.error.isNotEmpty()) {
            page.addView(ui.text("Last upload refused: ${sh.error}", 13f, true, ui.bad))
        }
    }

    /** One student's row; its tag is the row's last mark box. */
    private fun studentRow(sh: SheetInfo, e: Entry, changed: () -> Unit): LinearLayout {
        val row = ui.column().apply {
            setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8))
            // Only conflicted rows get their own background, so they stand out in a long list.
            if (e.conflict != null) {
                background = ui.rounded(0xFFFFF4E0.toInt(), radius = 8)
            }
        }
        val line = ui.row()
        // Name and admission number stacked.
        line.addView(ui.column().apply {
            addView(ui.text(e.name, 15f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(ui.text("Adm ${e.admNo}", 12f, color = ui.muted))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        // A local variable captured by current(), showFlag(), the text watchers and the ⋮ menu, so
        // each reads the latest choice without asking store.
        var flag = e.flag  // "" · "ABSENT" · "EXEMPT"
        val flagLabel = ui.text("", 14f, true, ui.warn).apply { gravity = Gravity.CENTER }

        val boxes = mutableListOf<EditText>()

        // Single-score mode returns the first box's trimmed text and an empty paper list; paper
        // mode returns an empty score and one trimmed text per paper, in paper order. Box text is
        // read even while a flag is set, so Absent or Exempt is saved alongside whatever the boxes
        // still hold.
        fun current(): Triple<String, String, List<String>> = if (sh.papers.isEmpty()) {
            Triple(boxes[0].text.toString().trim(), flag, emptyList())
        } else {
            Triple("", flag, boxes.map { it.text.toString().trim() })
        }
        fun showFlag() {
            // Hides the boxes rather than emptying them, so removing the flag later brings back
            // the marks that were typed.
            flagLabel.text = when (flag) {
                "ABSENT" -> "Absent"; "EXEMPT" -> "Exempt"; else -> ""
            }
            flagLabel.visibility = if (flag.isEmpty()) View.GONE else View.VISIBLE
            boxes.forEach { it.visibility = if (flag.isEmpty()) View.VISIBLE else View.GONE }
        }

        fun save() {
            // Writes the whole row on every change, not just the edited box, then changed()
            // refreshes the sheet's status line.
            val (score, f, papers) = current()
            store.type(sh.examId, sh.subjectId, e.studentId, score, f, papers)
            MarksSync.soon(this)
            changed()
        }

        // A subject with papers holds one box per paper; one without holds a
        // single mark out of its editable total.
        val outOfs = if (sh.papers.isEmpty()) listOf(sh.outOf) else sh.papers.map { it.outOf }
        // One pass per total: a single pass for a subject without papers, otherwise one per paper,
        // each box carrying its own total for the warning check.
        outOfs.forEachIndexed { i, outOf ->
            val box = EditText(this).apply {
                // Filled before the watcher is added below, so loading an existing mark neither
                // saves it nor changes its colour. A paper index missing from the entry gives an
                // empty box.
                setText(if (sh.papers.isEmpty()) e.score else e.papers.getOrNull(i) ?: "")
                hint = if (sh.papers.isEmpty()) "–" else "P${sh.papers[i].no}"
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setSingleLine(true)
                gravity = Gravity.CENTER
                textSize = 17f
                // Next moves the keyboard to the following box; sheet() turns the very last box's
                // action into Done.
                imeOptions = EditorInfo.IME_ACTION_NEXT
                background = ui.rounded(Color.WHITE, ui.line, 8)
                addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                    override fun afterTextChanged(s: android.text.Editable?) {
                        // While a flag is set, edits are not saved; Clear mark empties the flag
                        // before emptying the boxes, so those emptied boxes do save.
                        if (flag.isNotEmpty()) return
                        // A mark above the total is shown in the warning
                        // colour, never refused.
                        val v = s?.toString()?.trim()?.toDoubleOrNull()
                        // Example: 55 in a box out of 50 turns the warning colour but is still
                        // saved; blank or non-numeric text keeps the normal colour.
                        setTextColor(if (v != null && v > outOf) ui.warn else ui.ink)
                        save()
                    }
                })
            }
            boxes += box
            // Paper boxes are narrower than the single-mark box so several fit on one line beside
            // the name.
            line.addView(box, LinearLayout.LayoutParams(
                ui.dp(if (sh.papers.isEmpty()) 74 else 58), ui.dp(48)
            ).apply { leftMargin = ui.dp(6) })
        }
        // Shares the line with the boxes and is visible only while a flag is set.
        line.addView(flagLabel, LinearLayout.LayoutParams(ui.dp(74), ui.dp(48)))

        // One menu marks the student absent or exempt, or clears the mark.
        line.addView(TextView(this).apply {
            text = "⋮"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(ui.muted)
            contentDescription = "Absent, exempt or clear for ${e.name}"
            setOnClickListener {
                PopupMenu(this@StaffActivity, this).apply {
                    menu.add("Absent"); menu.add("Exempt"); menu.add("Clear mark")
                    // Absent and Exempt set the flag but leave box text in place; Clear mark
                    // empties the flag and every box, each emptying triggering its watcher's save,
                    // then everything is saved once more.
                    setOnMenuItemClickListener { item ->
                        flag = when (item.title) {
                            "Absent" -> "ABSENT"; "Exempt" -> "EXEMPT"; else -> ""
                        }
                        if (item.title == "Clear mark") boxes.forEach { b -> b.setText("") }
                        showFlag(); save(); true
                    }
                    show()
                }
            }
        }, LinearLayout.LayoutParams(ui.dp(36), ui.dp(48)))
        row.addView(line)
        // Applied once at build time so a stored flag hides the boxes from the start.
        showFlag()

        // The two-version conflict: what is on the server and what to do.
        val c = e.conflict
        if (c != null) {
            // The server's version as text: a flag wins and is lowercased, e.g. "absent"; papers
            // are listed only when the sheet has papers, e.g. [12, null, 8.0] gives "12 / — / 8";
            // a missing or null score reads "no mark".
            val theirs = when {
                c.str("flag").isNotEmpty() -> c.str("flag").lowercase()
                c.optJSONArray("papers") != null && sh.papers.isNotEmpty() ->
                    (0 until c.getJSONArray("papers").length()).joinToString(" / ") {
                        if (c.getJSONArray("papers").isNull(it)) "—"
                        else c.getJSONArray("papers").get(it).toString().removeSuffix(".0")
                    }
                c.isNull("score") -> "no mark"
                else -> c.get("score").toString().removeSuffix(".0")
            }
            // The name is added only when entered_by is present and non-empty.
            val by = c.str("entered_by").let { if (it.isEmpty()) "" else " by $it" }
            row.addView(
                ui.text("Changed on the server$by: $theirs. Which should stay?", 13f,
                    true, ui.warn).apply { setPadding(0, ui.dp(6), 0, ui.dp(4)) }
            )
            row.addView(ui.row().apply {
                addView(ui.button("Keep mine") {
                    store.keepMine(sh.examId, sh.subjectId, e.studentId)
                    // Keeping this phone's mark asks for an upload with zero delay; taking the
                    // server's version schedules none. Both rebuild the sheet so the banner
                    // follows store.
                    MarksSync.soon(this@StaffActivity, 0L)
                    sheet(sh)
                }, LinearLayout.LayoutParams(0, ui.dp(40), 1f).apply { rightMargin = ui.dp(8) })
                addView(ui.button("Use server's", false) {
                    store.useServer(sh.examId, sh.subjectId, e.studentId)
                    sheet(sh)
                }, LinearLayout.LayoutParams(0, ui.dp(40), 1f))
            })
        }
        row.addView(View(this).apply { setBackgroundColor(ui.line) },
            LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(1)).apply { topMargin = ui.dp(8) })
        // Read by sheet() to find the final box that gets the Done action.
        row.tag = boxes.lastOrNull()
        return row
    }

    /** A row's ⋮ menu for SheetClickListener, with [items] as its choices. */
    fun onEntryClick(flag: Ref.ObjectRef<Any?>, items: List<String>, flagLabel: TextView, sheet: SheetInfo?, entry: Entry, changed: (() -> Unit)?, clicked: View?) {
        // Anchored to the clicked view, or to flagLabel when no view is given; items are added in
        // list order and clicks go to a SheetMenuItemListener carrying the same row state.
        PopupMenu(this, clicked ?: flagLabel).apply {
            items.forEach { menu.add(it) }
            setOnMenuItemClickListener(SheetMenuItemListener(flag, items, flagLabel, this@StaffActivity, sheet, entry, changed))
            show()
        }
    }

    /** As studentRow's menu: Absent or Exempt keeps the row's marks beside the flag, Clear mark empties it. */
    fun onEntryMenuItem(flag: Ref.ObjectRef<Any?>, items: List<String>, flagLabel: TextView, sheet: SheetInfo?, entry: Entry, changed: (() -> Unit)?, item: MenuItem?): Boolean {
        // Without a sheet the item is reported as not handled.
        val sh = sheet ?: return false
        // Any title other than Absent or Exempt, Clear mark included, maps to no flag.
        val chosen = when (item?.title) { "Absent" -> "ABSENT"; "Exempt" -> "EXEMPT"; else -> "" }
        // Writing through the shared holder lets anything holding the same reference see the new
        // flag.
        flag.element = chosen
        flagLabel.text = if (chosen.isEmpty()) "" else item?.title
        val keep = chosen.isNotEmpty()
        // With a flag, the saved score and papers come from the entry as passed in, not from boxes
        // on screen; e.g. Absent on an entry scored "45" saves "45" with ABSENT. Clearing saves an
        // empty score and paper list.
        store.type(sh.examId, sh.subjectId, entry.studentId, if (keep) entry.score else "", chosen, if (keep) entry.papers else emptyList())
        MarksSync.soon(this)
        changed?.invoke()
        return true
    }

    // ── App updates (quiet on open, always answered when asked for) ──────────

    private fun checkForUpdate(quiet: Boolean) {
        // A quiet check runs only when Updater.due() allows it; a check asked for from the menu
        // always runs.
        if (quiet && !Updater.due()) return
        lifecycleScope.launch {
            val release = withContext(Dispatchers.IO) { checkForUpdateRelease() }
            // A failed check is reported only when the teacher asked; a quiet failure ends
            // silently.
            if (release.exceptionOrNull() != null && !quiet) {
                ui.alert("Couldn't check for updates. Check the internet connection.")
            }
            if (release.isSuccess) {
                val r = release.getOrNull()
                // A successful result with no release means nothing newer, which is announced only
                // when asked.
                if (r == null) {
                    if (!quiet) ui.alert("You have the latest version.")
                } else with(r) {
                    AlertDialog.Builder(this@StaffActivity)
                        .setTitle("Update available: $versionName")
                        .setMessage(
                            (notes.ifEmpty { "A newer version of the app is ready." }) +
                                    "\n\nMarks saved on this phone are kept."
                        )
                        .setNegativeButton(if (required) "Close app" else "Later") { _, _ -> if (required) finish() }
                        .setPositiveButton("Update") { _, _ -> install(this) }
                        .setCancelable(!required)
                        .show()
                }
            }
        }
    }

    private fun install(r: AppRelease) {
        // Starts at 0% inside a dialog that can't be cancelled, so the teacher waits on this
        // screen.
        val status = ui.text("Downloading… 0%", 15f).apply {
            setPadding(ui.dp(24), ui.dp(16), ui.dp(24), ui.dp(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Updating")
            .setView(status)
            .setCancelable(false)
            .show()
        lifecycleScope.launch {
            // Runs in lifecycleScope, tied to the activity's lifetime, and receives the dialog and
            // the status view along with the release.
            downloadAndInstall(dialog, this@StaffActivity, r, status)
        }
    }
}
