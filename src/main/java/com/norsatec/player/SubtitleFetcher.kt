/*
 * Resolves a subtitle file URL for a filename and language by POSTing JSON to a proxy endpoint
 * under the given base URL, on one background thread. fetchSubtitle submits the work and passes
 * the result to the callback, which gets null on any failure or miss. Found URLs are kept in
 * memory under the trimmed filename and language, so a repeat lookup skips the network. release()
 * stops the thread and empties that cache.
 */
package com.norsatec.player

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Looks up `.srt` subtitle URLs through the `opensubtitles-proxy` Edge Function, caching them per filename and language. */
class SubtitleFetcher {
    companion object {
        private const val TAG = "SubtitleFetcher"
    }

    /**
     * With one thread, lookups run one at a time in submission order, and fetchSubtitleSync, which
     * uses urlCache, runs only here.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Keys look like "name|language". Only successful lookups are stored, so misses and errors are
     * tried again next time.
     */
    private val urlCache = HashMap<String, String>()

    fun fetchSubtitle(
        filename: String,
        language: String,
        supabaseUrl: String,
        anonKey: String,
        onResult: (String?) -> Unit,
    ) {
        // onResult runs on the executor thread, not the caller's. Any exception escaping the
        // lookup still yields a null result.
        executor.submit {
            try {
                val srtUrl = fetchSubtitleSync(filename, language, supabaseUrl, anonKey)
                onResult(srtUrl)
            } catch (e: Exception) {
                Log.e(TAG, LogSafety.describeError("fetchSubtitle failed", e))
                onResult(null)
            }
        }
    }

    private fun fetchSubtitleSync(
        filename: String,
        language: String,
        supabaseUrl: String,
        supabaseAnonKey: String,
    ): String? {
        if (supabaseUrl.isBlank() || supabaseAnonKey.isBlank()) {
            log("Missing Supabase config — skipping subtitle fetch")
            return null
        }

        val cleanName = filename.trim()
        if (cleanName.isBlank()) {
            log("Empty filename — skipping subtitle fetch")
            return null
        }

        // For example, " movie.mkv " with "en" gives "movie.mkv|en"; the language is not trimmed.
        val cacheKey = "$cleanName|$language"
        urlCache[cacheKey]?.let {
            log("Cache hit for: $cacheKey")
            return it
        }

        // trimEnd avoids a double slash: "base/" and "base" both become
        // "base/functions/v1/opensubtitles-proxy".
        val proxyUrl = supabaseUrl.trimEnd('/') + "/functions/v1/opensubtitles-proxy"
        log("Calling proxy: $proxyUrl for '$cleanName' ($language)")

        val url: URL
        val conn: HttpURLConnection
        // Setup is kept apart so conn is definitely assigned before the finally below; a failure
        // here returns null without a disconnect.
        try {
            url = URL(proxyUrl)
            conn = url.openConnection() as HttpURLConnection
            conn.run {
                requestMethod = "POST"
                // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds per read.
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            }
        } catch (e: Exception) {
            Log.e(TAG, LogSafety.describeError("Proxy request exception", e))
            return null
        }

        return try {
            val body = JSONObject()
                .put("filename", cleanName)
                .put("language", language)
                .toString()

            // Writing and closing the body sends the request; responseCode then waits for the
            // reply.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }

            val code = conn.responseCode
            val responseText = BufferedReader(
                InputStreamReader(
                    if (code in 200..299) conn.inputStream else conn.errorStream,
                    "UTF-8"
                )
            ).use { it.readText() }

            if (code !in 200..299) {
                Log.e(TAG, LogSafety.describeError("Proxy failed: HTTP $code", null))
                return null
            }

            val json = JSONObject(responseText)
            // The order matters. An "error" key wins even when srtUrl is present, and a missing or
            // JSON-null srtUrl counts as no subtitles. Only the last branch caches.
            when {
                json.has("error") -> {
                    Log.e(TAG, LogSafety.describeError("Proxy reported an error", null))
                    null
                }
                json.isNull("srtUrl") -> {
                    log("No subtitles found for: $cleanName ($language)")
                    null
                }
                else -> {
                    val srtUrl = json.getString("srtUrl")
                    log("Subtitle fetched via proxy")
                    urlCache[cacheKey] = srtUrl
                    srtUrl
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, LogSafety.describeError("Proxy request exception", e))
            null
        } finally {
            // Runs on every path once the connection exists, including the early returns inside
            // the try.
            conn.disconnect()
        }
    }

    fun release() {
        // shutdownNow interrupts a running lookup, and queued lookups are dropped without calling
        // their onResult.
        executor.shutdownNow()
        urlCache.clear()
        log("SubtitleFetcher released")
    }

    private fun log(message: String) {
        // Messages are redacted before debug logging because they can hold the proxy URL and
        // filename.
        Log.d(TAG, LogSafety.redactSensitive(message))
    }
}
