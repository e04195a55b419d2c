package com.lanlero.schoolmanager

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** A request the server refused: its HTTP status and its readable message. */
class ApiException(val code: Int, message: String) : Exception(message)

/** A server reply: its JSON, and the session cookie when it started one. */
class ApiReply(val obj: JSONObject, val cookie: String?)

/** JSON over HTTP to the school server at R.string.server_url; a lost connection stays an IOException. */
object Api {
    fun call(context: Context, path: String, body: JSONObject? = null, cookie: String? = null): ApiReply {
        val conn = URL(context.getString(R.string.server_url) + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            val ok = code in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val obj = try { JSONObject(text) } catch (e: JSONException) { if (ok) throw e else JSONObject() }
            if (!ok) throw ApiException(code, obj.str("error").ifEmpty { "The server refused the request (HTTP $code)." })
            val started = conn.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
            return ApiReply(obj, started.joinToString("; ") { it.substringBefore(';') }.ifEmpty { null })
        } finally {
            conn.disconnect()
        }
    }
}
