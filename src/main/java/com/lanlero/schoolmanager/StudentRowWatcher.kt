/*
 * Checks each edit to a student's mark box and stores it. An absence word sets the shared flag to
 * ABSENT, empties the box and hides the boxes. An empty or in-range number clears any error. Both
 * then go through studentRowSave, which writes every box and the flag via activity.store.type,
 * asks MarksSync to upload soon, then calls changed. Bad or too-large numbers only set an error
 * and save nothing.
 */
package com.lanlero.schoolmanager

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

private class StudentRowWatcher(
    private val flag: Ref.ObjectRef<String?>,
    private val box: EditText,
    private val max: Double,
    private val flagText: TextView,
    private val boxes: List<EditText>,
    private val activity: StaffActivity,
    private val sh: SheetInfo,
    private val entry: Entry,
    private val changed: () -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        val t = s.toString().trim()
        // Matches the whole text in any case, so "ABS" counts but "absent7" does not.
        if (t.matches(Regex("(?i)x|abs|absent"))) {
            // The flag is set before setText because setText runs this watcher again with empty
            // text, and that second pass saves too.
            flag.element = "ABSENT"; box.setText("")
            studentRowShowFlag(flagText, flag, boxes)
            studentRowSave(activity, sh, entry, changed, boxes, flag); return
        }
        val v = t.toDoubleOrNull()
        when {
            t.isEmpty() -> { box.error = null; studentRowSave(activity, sh, entry, changed, boxes, flag) }
            v == null || v < 0 -> box.error = "Numbers only (⋮ for absent)"
            // With max 20.0, typing 25 shows "Most is 20"; exactly 20 is accepted.
            v > max -> box.error = "Most is ${max.toString().removeSuffix(".0")}"
            else -> { box.error = null; studentRowSave(activity, sh, entry, changed, boxes, flag) }
        }
    }
}

/** studentRow's showFlag for the watcher: the flag's label, and the mark boxes only while there is none. */
internal fun studentRowShowFlag(flagText: TextView, flag: Ref.ObjectRef<String?>, boxes: List<EditText>) {
    val f = flag.element.orEmpty()
    flagText.text = when (f) { "ABSENT" -> "Absent"; "EXEMPT" -> "Exempt"; else -> "" }
    flagText.visibility = if (f.isEmpty()) View.GONE else View.VISIBLE
    boxes.forEach { it.visibility = if (f.isEmpty()) View.VISIBLE else View.GONE }
}

/** studentRow's save for the watcher: the boxes and flag to the store, then an upload soon. */
internal fun studentRowSave(activity: StaffActivity, sh: SheetInfo, entry: Entry, changed: () -> Unit, boxes: List<EditText>, flag: Ref.ObjectRef<String?>) {
    val typed = boxes.map { it.text.toString().trim() }
    // With no papers, the first box is the single mark. Otherwise, boxes "12" and "" give mark ""
    // and papers ["12",""].
    val single = sh.papers.isEmpty()
    activity.store.type(sh.examId, sh.subjectId, entry.studentId, if (single) typed[0] else "", flag.element.orEmpty(), if (single) emptyList() else typed)
    MarksSync.soon(activity)
    changed()
}
