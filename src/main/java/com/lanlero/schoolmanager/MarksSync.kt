package com.lanlero.schoolmanager

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Moves marks between the phone and the server: the class list and sheets down, typed marks up.
 * As a system job it uploads in the background, without the activity.
 */
class MarksSync : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        thread {
            // A failure is kept for status(); the periodic job tries again.
            if (staffSession(this).signedIn) runCatching { upload(this) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?) = true

    companion object {
        private const val PERIODIC = 1
        private const val SOON = 2

        /** Registers the periodic upload, once: a job already registered keeps its timing. */
        fun schedule(context: Context) {
            val jobs = jobs(context)
            if (jobs.getPendingJob(PERIODIC) == null) jobs.schedule(job(context, PERIODIC).setPeriodic(15 * 60_000L).build())
        }

        /** An upload after [delay] ms; a later call replaces a pending one, so typing sends once. */
        fun soon(context: Context, delay: Long = 5_000L) {
            jobs(context).schedule(job(context, SOON).setMinimumLatency(delay).build())
        }

        private fun jobs(context: Context) = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        private fun job(context: Context, id: Int) = JobInfo.Builder(id, ComponentName(context, MarksSync::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        /**
         * Sends each sheet's waiting marks and returns how many the server took. A sheet the server
         * refuses keeps its message and the others still go; a 401 or a lost connection is thrown.
         */
        @Synchronized
        fun upload(context: Context): Int {
            val store = MarksStore.get(context)
            val cookie = staffSession(context).cookie
            val uploads = store.uploads()
            if (uploads.isEmpty()) return 0
            var took = 0
            var refused = 0
            try {
                for ((sheet, body) in uploads) {
                    try {
                        val reply = Api.call(context, "/api/marks/upload?exam=${Uri.encode(sheet.examId)}", body, cookie).obj
                        store.uploaded(sheet, body, reply)
                        took += body.getJSONArray("marks").length() - (reply.optJSONArray("conflicts")?.length() ?: 0)
                    } catch (e: ApiException) {
                        if (e.code == 401) throw e
                        store.failed(sheet, e.message.orEmpty())
                        refused++
                    }
                }
            } catch (e: Exception) {
                keep(context, "Last upload at ${time()} failed: " +
                        if (e is IOException) "no internet connection." else e.message)
                throw e
            }
            keep(context, "Last upload at ${time()}: $took mark${if (took != 1) "s" else ""} uploaded" +
                    if (refused > 0) ", $refused class${if (refused != 1) "es" else ""} refused." else ".")
            return took
        }

        /** The open exams' class list, then every sheet already on the phone again. */
        fun refresh(context: Context) {
            val session = staffSession(context)
            val store = MarksStore.get(context)
            store.saveClasses(Api.call(context, "/api/marks/classes", cookie = session.cookie).obj,
                session.profile.optJSONObject("user")?.str("id").orEmpty())
            store.sheets().filter { it.downloadedAt != null }.forEach { download(context, it) }
        }

        fun download(context: Context, sheet: SheetInfo) {
            val path = "/api/marks/sheet?exam=${Uri.encode(sheet.examId)}&stream=${Uri.encode(sheet.streamId)}" +
                    "&subject=${Uri.encode(sheet.subjectId)}"
            MarksStore.get(context).saveSheet(sheet.examId, sheet.streamId, sheet.subjectId,
                Api.call(context, path, cookie = staffSession(context).cookie).obj, Instant.now().toString())
        }

        /** How the last upload went, in words; "" until one was tried. */
        fun status(context: Context): String = prefs(context).getString("status", "").orEmpty()

        private fun keep(context: Context, status: String) = prefs(context).edit().putString("status", status).apply()

        private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("marks_sync", Context.MODE_PRIVATE)

        private fun time() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    }
}
