package com.lanlero.schoolmanager

import android.text.Editable
import android.text.TextWatcher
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
        // "x", "abs" or "absent", in any case, marks the student absent. Clearing the box fires
        // this watcher again with empty text, which saves again.
        if (t.matches(Regex("(?i)x|abs|absent"))) {
            flag.element = "ABSENT"; box.setText("")
            studentRowShowFlag(flagText, flag, boxes)
            studentRowSave(activity, sh, entry, changed, boxes, flag); return
        }
        val v = t.toDoubleOrNull()
        when {
            // Empty text clears any error and saves the row with no mark.
            t.isEmpty() -> { box.error = null; studentRowSave(activity, sh, entry, changed, boxes, flag) }
            // Non-numeric or negative input only shows an error and is never saved.
            v == null || v < 0 -> box.error = "Numbers only (⋮ for absent)"
            // With a max of 20.0, this reads "Most is 20". The value is not saved.
            v > max -> box.error = "Most is ${max.toString().removeSuffix(".0")}"
            else -> { box.error = null; studentRowSave(activity, sh, entry, changed, boxes, flag) }
        }
    }
}
