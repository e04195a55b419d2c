/*
 * Shows paper pi's value from c without a trailing ".0", or a dash when it is absent or null.
 */
package com.lanlero.schoolmanager

import org.json.JSONObject

private class TheirsPaperText(private val c: JSONObject) : (Int) -> CharSequence {
    override fun invoke(pi: Int): CharSequence {
        val v = c.getJSONArray("papers").opt(pi)?.toString()?.takeIf { it != "null" }
        return v?.removeSuffix(".0") ?: "–"
    }
}
