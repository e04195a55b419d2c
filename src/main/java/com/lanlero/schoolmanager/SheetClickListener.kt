package com.lanlero.schoolmanager

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Forwards a tap on an entry to the activity. */
private class SheetClickListener(
    private val activity: StaffActivity, private val ref: Ref.ObjectRef<Any?>, private val list: List<String>, private val view: TextView, 
    private val info: SheetInfo?,  private val entry: Entry, private val function: (() -> Unit)?) : View.OnClickListener {
    /**
     * Passes the captured entry state and the tapped view, which may be null, on to the activity.
     */
    override fun onClick(clicked: View?) { activity.onEntryClick(ref, list, view, info, entry, function, clicked) }
}
