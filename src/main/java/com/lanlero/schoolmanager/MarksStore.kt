package com.lanlero.schoolmanager

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Marks entered on this device, kept until they reach the server.
 *
 * The database holds the rows as the teacher typed them, plus whether that
 * value has been sent to the server yet.
 */
class MarksStore private constructor(context: Context) : SQLiteOpenHelper(context, "marks.db", null, 1) {

    /** Build the tables. */
    override fun onCreate(db: SQLiteDatabase) {
        // Sort in each table holds the index in the server's list, so pages keep the server's
        // order. The entries key leaves out stream_id, giving one row per student for each exam
        // and subject.
        db.execSQL("CREATE TABLE exams(id TEXT PRIMARY KEY, name TEXT NOT NULL, year INTEGER, term INTEGER, out_of REAL NOT NULL, status TEXT NOT NULL, sort INTEGER NOT NULL)")
        db.execSQL("""CREATE TABLE sheets(exam_id TEXT NOT NULL, stream_id TEXT NOT NULL, subject_id TEXT NOT NULL, class_label TEXT NOT NULL,
            subject_short TEXT NOT NULL, subject_name TEXT NOT NULL, mine INTEGER NOT NULL, students INTEGER NOT NULL, entered INTEGER NOT NULL,
            sort INTEGER NOT NULL, downloaded_at TEXT, out_of REAL NOT NULL, papers TEXT NOT NULL DEFAULT '[]', error TEXT NOT NULL DEFAULT '',
            PRIMARY KEY(exam_id, stream_id, subject_id))""".trimIndent())
        db.execSQL("""CREATE TABLE entries(exam_id TEXT NOT NULL, stream_id TEXT NOT NULL, subject_id TEXT NOT NULL, student_id TEXT NOT NULL,
            adm_no TEXT NOT NULL, name TEXT NOT NULL, sort INTEGER NOT NULL, score TEXT NOT NULL DEFAULT '', flag TEXT NOT NULL DEFAULT '',
            papers TEXT NOT NULL DEFAULT '[]', stamp TEXT, dirty INTEGER NOT NULL DEFAULT 0, conflict TEXT,
            PRIMARY KEY(exam_id, subject_id, student_id))""".trimIndent())
        db.execSQL("CREATE INDEX entries_sheet ON entries(exam_id, stream_id, subject_id, sort)")
    }

    /** One version so far, so there is nothing to upgrade from. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The stored paper marks as text, a null becoming an empty box and a
     *  trailing ".0" dropped. Unreadable JSON gives an empty list. */
    private fun strings(json: String?): List<String> = try {
        // Numbers stored in the JSON read back as text: 45.0 becomes "45", while 45.5 stays as it
        // is.
        val a = JSONArray(json ?: "[]")
        (0 until a.length()).map { i -> if (a.isNull(i)) "" else a.get(i).toString().removeSuffix(".0") }
    } catch (e: Throwable) { emptyList() }

    // ---- downloads -----------------------------------------------------------

    /**
     * Write down what the server says is on offer and who owns which sheets.
     * Sheets that have unsent marks on them stay, even if the allocation no
     * longer lists them.
     */
    @Synchronized fun saveClasses(response: JSONObject, userId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val exams = objects(response.getJSONArray("exams"))
            val offered = mutableSetOf<String>()
            exams.forEachIndexed { e, exam ->
                db.insertWithOnConflict("exams", null, ContentValues().apply {
                    put("id", exam.getString("id"))
                    put("name", exam.getString("name"))
                    put("year", exam.optInt("year"))
                    put("term", exam.optInt("term"))
                    put("out_of", exam.optDouble("out_of", 100.0))
                    put("status", exam.optString("status"))
                    put("sort", e)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                objects(exam.getJSONArray("classes")).forEachIndexed { c, cls ->
                    val key = arrayOf(exam.getString("id"), cls.getString("stream_id"), cls.getString("subject_id"))
                    offered += key.joinToString(":")
                    val values = ContentValues().apply {
                        put("class_label", cls.getString("class"))
                        put("subject_short", cls.getString("short"))
                        put("subject_name", cls.getString("subject"))
                        put("mine", if (cls.str("teacher_id") == userId) 1 else 0)
                        put("students", cls.optInt("students"))
                        put("entered", cls.optInt("entered"))
                        put("sort", c)
                    }
                    // This updates first and inserts only when no row matched, so an existing
                    // sheet keeps its downloaded_at, papers, error and out_of. Out_of is taken
                    // from the exam only on first insert.
                    if (db.update("sheets", values, "exam_id=? AND stream_id=? AND subject_id=?", key) == 0) {
                        values.put("exam_id", key[0]); values.put("stream_id", key[1]); values.put("subject_id", key[2])
                        values.put("out_of", exam.optDouble("out_of", 100.0))
                        db.insert("sheets", null, values)
                    }
                }
            }
            // A sheet the server no longer grants can still carry the phone's own
            // unsent marks; such a sheet is kept.
            rows("SELECT exam_id, stream_id, subject_id FROM sheets").forEach { row ->
                val key = arrayOf(row.getString("exam_id"), row.getString("stream_id"), row.getString("subject_id"))
                // A row in conflict still has dirty=1, so an unresolved conflict also keeps a
                // sheet the server no longer lists.
                if (key.joinToString(":") !in offered && count("SELECT COUNT(*) FROM entries WHERE exam_id=? AND stream_id=? AND subject_id=? AND dirty=1", key) == 0) {
                    db.delete("entries", "exam_id=? AND stream_id=? AND subject_id=?", key)
                    db.delete("sheets", "exam_id=? AND stream_id=? AND subject_id=?", key)
                }
            }
            // Keep an exam while any sheet still refers to it.
            val keep = exams.map { it.getString("id") }
            // With no exams offered, the placeholder list becomes '' so the NOT IN clause is never
            // empty, and the argument array stays empty to match. An exam still named by a kept
            // sheet survives, which the JOIN in sheets() relies on.
            db.execSQL("DELETE FROM exams WHERE id NOT IN (${keep.joinToString(",") { "?" }.ifEmpty { "''" }}) AND id NOT IN (SELECT exam_id FROM sheets)", keep.toTypedArray())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Write one sheet down. A student with unsent marks keeps those, even if the
     * server has a different answer.
     */
    @Synchronized fun saveSheet(examId: String, streamId: String, subjectId: String, sheet: JSONObject, at: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val key = arrayOf(examId, streamId, subjectId)
            val existing = entries(examId, streamId, subjectId).associateBy { it.studentId }
            // Whether each student of this exam and subject has unsent marks, in any stream, so a
            // student who moved stream keeps their row.
            val dirtyRows = rows("SELECT student_id, dirty FROM entries WHERE exam_id=? AND subject_id=?", arrayOf(examId, subjectId))
                .associate { it.getString("student_id") to (it.getLong("dirty") == 1L) }
            // A student no longer on the sheet loses their row.
            val present = objects(sheet.getJSONArray("students")).map { it.getString("id") }.toSet()
            (existing.keys - present).forEach { id ->
                db.delete("entries", "exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, id))
            }
            objects(sheet.getJSONArray("students")).forEachIndexed { s, student ->
                val id = student.getString("id")
                val mine = dirtyRows[id]
                val values = ContentValues().apply {
                    put("adm_no", student.str("adm_no"))
                    put("name", student.str("name"))
                    put("sort", s)
                    // The row follows the student into this sheet's stream.
                    put("stream_id", streamId)
                    // For a dirty row only adm_no, name, sort and stream_id are refreshed. Score,
                    // flag, papers, stamp and conflict stay as they are.
                    if (mine != true) {
                        // The server's values, unless this student has unsent marks.
                        put("score", if (student.isNull("score")) "" else student.get("score").toString().removeSuffix(".0"))
                        put("flag", student.str("flag"))
                        put("papers", (student.optJSONArray("papers") ?: JSONArray()).toString())
                        if (student.isNull("stamp")) putNull("stamp") else put("stamp", student.getString("stamp"))
                        put("dirty", 0)
                        putNull("conflict")
                    }
                }
                if (mine == null) {
                    values.put("exam_id", examId); values.put("subject_id", subjectId); values.put("student_id", id)
                    db.insert("entries", null, values)
                } else {
                    db.update("entries", values, "exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, id))
                }
            }
            val papers = sheet.optJSONArray("papers") ?: JSONArray()
            // A student's out_of is used only when the sheet has no papers. Otherwise, or when no
            // student has one, the exam's out_of is used, and 100 without that. Example: no papers
            // and a first student with out_of 50 gives 50.
            val singleOutOf = objects(sheet.getJSONArray("students")).firstOrNull { !it.isNull("out_of") && papers.length() == 0 }?.optDouble("out_of")
                ?: sheet.getJSONObject("exam").optDouble("out_of", 100.0)
            val sheetValues = ContentValues().apply {
                put("downloaded_at", at)
                put("papers", papers.toString())
                put("error", "")
                // The out-of only changes while no marks on this sheet are unsent.
                if (count("SELECT COUNT(*) FROM entries WHERE exam_id=? AND stream_id=? AND subject_id=? AND dirty=1", key) == 0) {
                    put("out_of", singleOutOf)
                }
            }
            db.update("sheets", sheetValues, "exam_id=? AND stream_id=? AND subject_id=?", key)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---- what the page shows --------------------------------------------------

    @Synchronized fun sheets(): List<SheetInfo> = rows(
        """SELECT sh.*, e.name || ' · Term ' || e.term || ' ' || e.year AS exam_name,
            (SELECT COUNT(*) FROM entries en WHERE en.exam_id=sh.exam_id AND en.stream_id=sh.stream_id AND en.subject_id=sh.subject_id AND en.dirty=1 AND en.conflict IS NULL) AS waiting,
            (SELECT COUNT(*) FROM entries en WHERE en.exam_id=sh.exam_id AND en.stream_id=sh.stream_id AND en.subject_id=sh.subject_id AND en.conflict IS NOT NULL) AS conflicts,
            (SELECT COUNT(*) FROM entries en WHERE en.exam_id=sh.exam_id AND en.stream_id=sh.stream_id AND en.subject_id=sh.subject_id AND (en.score<>'' OR en.flag<>'')) AS entered_here
        FROM sheets sh JOIN exams e ON e.id=sh.exam_id ORDER BY e.sort, sh.sort"""
    ).map {
        // Waiting leaves out rows in conflict, and conflicts counts them whether dirty or not.
        // Entered_here counts rows holding a score or flag. The JOIN drops a sheet whose exam row
        // is gone. Exam_name reads "<name> · Term <term> <year>".
        SheetInfo(
            it.getString("exam_id"), it.getString("exam_name"), it.getString("stream_id"), it.getString("subject_id"),
            it.getString("class_label"), it.getString("subject_short"), it.getString("subject_name"),
            it.getInt("mine") == 1, it.getInt("students"), it.getInt("entered"),
            it.str("downloaded_at").ifEmpty { null }, it.getDouble("out_of"),
            objects(JSONArray(it.getString("papers"))).map { p -> PaperInfo(p.getInt("paper_no"), p.getString("name"), p.getDouble("out_of")) },
            it.getString("error"), it.getInt("waiting"), it.getInt("conflicts"), it.getInt("entered_here"),
        )
    }

    /**
     * This is not synchronized itself. It builds every sheet through sheets() and returns null
     * when none matches.
     */
    fun sheet(examId: String, streamId: String, subjectId: String) = sheets().firstOrNull { it.examId == examId && it.streamId == streamId && it.subjectId == subjectId }

    @Synchronized fun entries(examId: String, streamId: String, subjectId: String): List<Entry> = rows(
        "SELECT * FROM entries WHERE exam_id=? AND stream_id=? AND subject_id=? ORDER BY sort", arrayOf(examId, streamId, subjectId)
    ).map {
        // An empty stamp or conflict column reads as null.
        Entry(it.getString("student_id"), it.getString("adm_no"), it.getString("name"),
            it.getString("score"), it.getString("flag"), strings(it.getString("papers")),
            it.str("stamp").ifEmpty { null },
            it.getInt("dirty") == 1,
            it.str("conflict").let { c -> if (c.isEmpty()) null else JSONObject(c) })
    }

    @Synchronized fun waitingTotal() = count("SELECT COUNT(*) FROM entries WHERE dirty=1 AND conflict IS NULL")
    @Synchronized fun conflictTotal() = count("SELECT COUNT(*) FROM entries WHERE conflict IS NOT NULL")

    // ---- typing and the means to undo it ------------------------------------

    /** One row as typed, trimmed, and marked for upload. */
    @Synchronized fun type(examId: String, subjectId: String, studentId: String, score: String, flag: String, papers: List<String>) {
        // Score and papers are trimmed, but the flag is stored as given. A row in conflict becomes
        // dirty yet stays out of uploads until the conflict is settled. With no matching row,
        // nothing changes.
        val values = ContentValues().apply {
            put("score", score.trim())
            put("flag", flag)
            put("papers", JSONArray(papers.map { it.trim() }).toString())
            put("dirty", 1)
        }
        writableDatabase.update("entries", values, "exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, studentId))
    }

    /**
     * The two writes are not in one transaction. Empty rows are not marked, so nothing is resent
     * for them.
     */
    @Synchronized fun setOutOf(examId: String, streamId: String, subjectId: String, outOf: Double) {
        val db = writableDatabase
        db.update("sheets", ContentValues().apply { put("out_of", outOf) }, "exam_id=? AND stream_id=? AND subject_id=?", arrayOf(examId, streamId, subjectId))
        // Every filled row on the sheet has to be sent again under the new out-of.
        db.execSQL("UPDATE entries SET dirty=1 WHERE exam_id=? AND stream_id=? AND subject_id=? AND (score<>'' OR flag<>'')", arrayOf(examId, streamId, subjectId))
    }

    @Synchronized fun keepMine(examId: String, subjectId: String, studentId: String) {
        // With no row for the student, nothing happens.
        val row = rows("SELECT conflict FROM entries WHERE exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, studentId)).firstOrNull() ?: return
        val server = JSONObject(row.getString("conflict"))
        writableDatabase.update("entries", ContentValues().apply {
            // Taking the server's stamp while keeping the typed values means the next upload names
            // the server's latest stamp as seen. The row must hold a conflict when this is called.
            if (server.isNull("stamp")) putNull("stamp") else put("stamp", server.getString("stamp"))
            putNull("conflict")
            put("dirty", 1)
        }, "exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, studentId))
    }

    /**
     * This overwrites the typed values with the server's and clears dirty, so nothing is sent
     * again.
     */
    @Synchronized fun useServer(examId: String, subjectId: String, studentId: String) {
        val row = rows("SELECT conflict FROM entries WHERE exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, studentId)).firstOrNull() ?: return
        val server = JSONObject(row.getString("conflict"))
        writableDatabase.update("entries", ContentValues().apply {
            // The server's own mark, with a trailing ".0" dropped.
            put("score", if (server.isNull("score")) "" else server.get("score").toString().removeSuffix(".0"))
            put("flag", server.str("flag"))
            put("papers", (server.optJSONArray("papers") ?: JSONArray()).toString())
            // Its stamp goes in too.
            if (server.isNull("stamp")) putNull("stamp") else put("stamp", server.getString("stamp"))
            putNull("conflict")
            put("dirty", 0)
        }, "exam_id=? AND subject_id=? AND student_id=?", arrayOf(examId, subjectId, studentId))
    }

    // ---- sending --------------------------------------------------------------

    /** Each sheet with waiting rows, and the body that sends its dirty,
     *  conflict-free rows exactly as they are in the boxes. */
    @Synchronized fun uploads(): List<Pair<SheetInfo, JSONObject>> = sheets().filter { it.waiting > 0 }.map { sheet ->
        val marks = JSONArray()
        // Each mark carries only one of flag, papers or score, tried in that order.
        entries(sheet.examId, sheet.streamId, sheet.subjectId).filter { it.dirty && it.conflict == null }.forEach { e ->
            val mark = JSONObject().put("student_id", e.studentId).put("seen", e.stamp ?: JSONObject.NULL)
            // A blank score goes out as null, so clearing a box is sent as well.
            when {
                e.flag.isNotEmpty() -> mark.put("flag", e.flag)
                // There is one slot per paper the sheet defines, and a blank or missing box is
                // sent as null. Typed papers beyond that count are dropped. Example: three papers
                // and boxes ["45", ""] send ["45", null, null].
                sheet.papers.isNotEmpty() -> mark.put("papers", JSONArray(sheet.papers.indices.map { p -> e.papers.getOrNull(p)?.takeIf(String::isNotBlank) ?: JSONObject.NULL }))
                else -> mark.put("score", e.score.ifBlank { JSONObject.NULL })
            }
            marks.put(mark)
        }
        // The sheet's current out_of travels with every upload.
        sheet to JSONObject().put("stream_id", sheet.streamId).put("subject_id", sheet.subjectId).put("out_of", sheet.outOf).put("marks", marks)
    }

    /**
     * What the server answered. A row it took stops being dirty — but only if it
     * is the row that was sent. Anything typed since goes out again.
     */
    @Synchronized fun uploaded(sheet: SheetInfo, sent: JSONObject, reply: JSONObject) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val conflicts = objects(reply.optJSONArray("conflicts") ?: JSONArray()).associateBy { it.getString("student_id") }
            // getString throws when the reply has no stamp. That rolls back the whole transaction
            // and leaves every row dirty.
            val stamp = reply.getString("stamp")
            val waiting = entries(sheet.examId, sheet.streamId, sheet.subjectId).associateBy { it.studentId }
            objects(sent.getJSONArray("marks")).forEach { mark ->
                val studentId = mark.getString("student_id")
                // A student no longer on this sheet since sending is skipped.
                val entry = waiting[studentId] ?: return@forEach
                val key = arrayOf(sheet.examId, sheet.subjectId, studentId)
                val conflict = conflicts[studentId]
                // A conflicting row keeps dirty=1 and its typed values, and only the server's
                // version is stored. Because of the conflict it is left out of uploads until
                // keepMine or useServer settles it.
                if (conflict != null) {
                    db.update("entries", ContentValues().apply { put("conflict", conflict.toString()) }, "exam_id=? AND subject_id=? AND student_id=?", key)
                    return@forEach
                }
                // Clear it only if what was sent is still what is in the box.
                val unchanged = entry.sent(sheet) == mark.value()
                db.update("entries", ContentValues().apply {
                    // The row takes the new stamp only if something was sent for it.
                    val touched = mark.optString("flag").isNotEmpty() || (mark.has("score") && !mark.isNull("score")) ||
                        (mark.optJSONArray("papers")?.let { a -> (0 until a.length()).any { !a.isNull(it) } } ?: false)
                    // A row sent empty (no flag, a null score, all papers null) has its stamp
                    // cleared instead of taking the reply's stamp.
                    if (touched) put("stamp", stamp) else putNull("stamp")
                    put("dirty", if (unchanged) 0 else 1)
                }, "exam_id=? AND subject_id=? AND student_id=?", key)
            }
            // Any reply, even one with conflicts, clears the sheet's earlier error.
            db.update("sheets", ContentValues().apply { put("error", "") }, "exam_id=? AND stream_id=? AND subject_id=?", arrayOf(sheet.examId, sheet.streamId, sheet.subjectId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun JSONObject.value(): List<String> {
        // Flag, score and papers of a mark as text, for comparison.
        val flag = optString("flag")
        val score = opt("score")?.toString().orEmpty()
        val marks = optJSONArray("papers")?.toString() ?: ""
        return listOf(flag, score, marks)
    }

    private fun Entry.sent(sheet: SheetInfo): List<String> {
        // The mark this row would send now, in the same form as value().
        val mark = JSONObject()
        when {
            flag.isNotEmpty() -> mark.put("flag", flag)
            sheet.papers.isNotEmpty() -> mark.put("papers", JSONArray(sheet.papers.indices.map { i -> papers.getOrNull(i)?.takeIf(String::isNotBlank) ?: JSONObject.NULL }))
            else -> mark.put("score", score.ifBlank { JSONObject.NULL })
        }
        return mark.value()
    }

    @Synchronized fun failed(sheet: SheetInfo, message: String) {
        // The message is cut to 300 characters.
        writableDatabase.update("sheets", ContentValues().apply { put("error", message.take(300)) }, "exam_id=? AND stream_id=? AND subject_id=?", arrayOf(sheet.examId, sheet.streamId, sheet.subjectId))
    }

    @Synchronized fun clear() {
        // Refuses while any mark is unsent or in conflict.
        require(waitingTotal() == 0 && conflictTotal() == 0) { "Marks on this phone haven't uploaded yet. Connect to the internet and let them upload first." }
        // Entries go first, then sheets, then exams, and the three deletes are not in one
        // transaction.
        listOf("entries", "sheets", "exams").forEach { writableDatabase.delete(it, null, null) }
    }

    // ---- small ----------------------------------------------------------------

    private fun count(sql: String, args: Array<String> = emptyArray()): Int = readableDatabase.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    private fun rows(sql: String, args: Array<String> = emptyArray()): List<JSONObject> = readableDatabase.rawQuery(sql, args).use { c ->
        buildList {
            // Each row becomes a JSONObject keyed by column name. SQL NULL becomes
            // JSONObject.NULL, integers become Long, reals become Double, and anything else
            // becomes text. A later column with the same name overwrites an earlier one.
            while (c.moveToNext()) add(JSONObject().also { o -> for (i in 0 until c.columnCount) o.put(c.getColumnName(i), when (c.getType(i)) {
                android.database.Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                android.database.Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                android.database.Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                else -> c.getString(i)
            }) })
        }
    }

    companion object {
        @Volatile private var instance: MarksStore? = null
        /**
         * Once the instance is set, the volatile read skips the lock. The application context
         * keeps the helper from holding on to an Activity.
         */
        fun get(context: Context): MarksStore = instance ?: synchronized(this) {
            instance ?: MarksStore(context.applicationContext).also { instance = it }
        }
        /** Close the open database and forget it, so the next [get] starts fresh. */
        @Synchronized
        internal fun reset() { instance?.close(); instance = null }
    }
}
