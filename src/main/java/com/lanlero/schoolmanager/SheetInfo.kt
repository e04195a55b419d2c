/*
 * Immutable record of one sheet's identifiers, labels, counts and papers, with generated equality,
 * copy and destructuring.
 */
package com.lanlero.schoolmanager

/**
 * Only downloadedAt may be null; every other field needs a non-null value.
 */
data class SheetInfo(
    val examId: String,
    val examName: String,
    val streamId: String,
    val subjectId: String,
    val classLabel: String,
    val subjectShort: String,
    val subjectName: String,
    val mine: Boolean,
    val students: Int,
    val enteredOnServer: Int,
    val downloadedAt: String?,
    val outOf: Double,
    val papers: List<PaperInfo>,
    val error: String,
    val waiting: Int,
    val conflicts: Int,
    val enteredHere: Int
)
