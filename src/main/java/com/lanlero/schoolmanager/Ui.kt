package com.lanlero.schoolmanager

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The app's colours and the views every screen is built from, in code. */
class Ui(private val activity: Activity) {
    val bg = 0xFFF4F6FA.toInt()
    val navy = 0xFF1B3A6B.toInt()
    val muted = 0xFF5F6B7A.toInt()
    val warn = 0xFFC2410C.toInt()
    val good = 0xFF15803D.toInt()
    val bad = 0xFFB91C1C.toInt()
    val line = 0xFFDDE3EC.toInt()
    val ink = 0xFF1E2433.toInt()

    fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    /** Keeps [view]'s content clear of the status and navigation bars. */
    @Suppress("DEPRECATION")
    fun fitBars(view: View) = view.setOnApplyWindowInsetsListener { v, insets ->
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
    }

    fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun row() = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    fun text(text: String, size: Float, bold: Boolean = false, color: Int = ink) = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun gap(n: Int) = View(activity).apply { layoutParams = LinearLayout.LayoutParams(1, dp(n)) }

    fun input(hint: String, value: String = "", password: Boolean = false, singleLine: Boolean = true) = EditText(activity).apply {
        this.hint = hint
        setText(value)
        isSingleLine = singleLine
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
    }

    /** A white rounded column; [build] runs with the card as receiver. */
    fun card(build: LinearLayout.() -> Unit) = column().apply {
        background = rounded(Color.WHITE, line)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        build()
    }

    fun full() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    fun spaced(n: Int) = full().apply { topMargin = dp(n) }

    fun byLanlero() = row().apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(24), 0, 0)
        addView(ImageView(activity).apply { setImageResource(R.drawable.ic_lanlero) }, LinearLayout.LayoutParams(dp(16), dp(16)))
        addView(text("by Lanlero", 12f, color = muted).apply { setPadding(dp(6), 0, 0, 0) })
    }

    /** A filled navy button, or an outlined one when not [primary]. */
    fun button(label: String, primary: Boolean = true, action: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        setTextColor(if (primary) Color.WHITE else navy)
        background = rounded(if (primary) navy else Color.WHITE, navy)
        setOnClickListener { action() }
    }

    fun alert(message: String) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show()
    }

    fun rounded(fill: Int, stroke: Int? = null, radius: Int = 12) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }
}
