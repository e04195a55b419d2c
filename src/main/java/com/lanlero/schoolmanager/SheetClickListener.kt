/*
 * Hands every tap on an entry, with the tapped view, to the activity's onEntryClick. The flag is a
 * Ref.ObjectRef, so the activity can replace its value for all holders.
 */
package com.lanlero.schoolmanager

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Forwards a tap on an entry to the activity. */
private class SheetClickListener(
    private val activity: StaffActivity, private val flag: Ref.ObjectRef<Any?>, private val items: List<String>, private val flagLabel: TextView, 
    private val sheet: SheetInfo?,  private val entry: Entry, private val changed: (() -> Unit)?) : View.OnClickListener {
    override fun onClick(clicked: View?) { activity.onEntryClick(flag, items, flagLabel, sheet, entry, changed, clicked) }
}
