/*
 * Forwards each pop-up menu choice to the activity's onEntryMenuItem, along with the shared flag
 * holder, item list, label, sheet, entry and change callback. The Boolean it returns tells
 * PopupMenu whether the choice was handled.
 */
package com.lanlero.schoolmanager

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Forwards a pop-up menu choice for an entry to the activity. */
class SheetMenuItemListener(
    private val flag: Ref.ObjectRef<Any?>, private val items: List<String>, private val flagLabel: TextView, private val activity: StaffActivity,
    private val sheet: SheetInfo?,  private val entry: Entry, private val changed: (() -> Unit)?
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return activity.onEntryMenuItem(flag, items, flagLabel, sheet, entry, changed, item)
    }
}
