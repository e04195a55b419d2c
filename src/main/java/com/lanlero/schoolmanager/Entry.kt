package com.lanlero.schoolmanager

import org.json.JSONArray
import org.json.JSONObject

/** One student's row on a sheet as the phone holds it; [conflict] is the server's version, if any. */
data class Entry(
    val studentId: String,
    val admNo: String,
    val name: String,
    val score: String,
    val flag: String,
    val papers: List<String>,
    val stamp: String?,
    val dirty: Boolean,
    val conflict: JSONObject?
) {
    val hasValue get() = score.isNotEmpty() || flag.isNotEmpty() || papers.any { it.isNotEmpty() }
}

data class PaperInfo(val no: Int, val name: String, val outOf: Double)

fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

/** The value as text, a JSON null or a missing name reading as "". */
fun JSONObject.str(name: String): String = if (isNull(name)) "" else optString(name)
