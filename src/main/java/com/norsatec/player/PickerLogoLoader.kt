/*
 * Holds shared state for loading logo images: a flag that disables logos on low-RAM devices, a
 * byte-budgeted bitmap cache, a synchronized URL set, a two-thread pool and a main-looper handler.
 * The static downloadBitmap blocks on network I/O, so it must run off the main thread; it checks
 * status and size, reads at most 512 KiB, then decodes with power-of-two downsampling toward 96
 * pixels.
 */
package com.norsatec.player

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors

internal class PickerLogoLoader(
    context: Context
) {
    /**
     * False on low-RAM devices; if the ActivityManager is unavailable the device counts as not
     * low-RAM and logos stay on.
     */
    val logosEnabled: Boolean = !((context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice ?: false)
    /**
     * 4 MiB measured in bytes; one 96x96 ARGB_8888 bitmap (36,864 bytes) uses about 1/113 of it.
     */
    @JvmField val logoCache = LogoCache(4 * 1024 * 1024)
    @JvmField val pendingUrls = Collections.synchronizedSet(HashSet<String>())
    val executor = Executors.newFixedThreadPool(2)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val LOGO_MAX_BYTES = 512 * 1024
        private const val LOGO_TARGET_SIZE = 96

        @JvmStatic
        fun downloadBitmap(url: String): Bitmap? {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "NORSATEC/1.0")
            return try {
                if (connection.responseCode !in 200..299) return null
                // An unknown length is reported as -1 and passes here, so the running total below
                // enforces the cap.
                if (connection.contentLengthLong > LOGO_MAX_BYTES) return null
                val bytes = connection.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        total += read
                        // Returning inside use still closes the stream, and the finally block
                        // still disconnects.
                        if (total > LOGO_MAX_BYTES) return null
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toByteArray()
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass only fills outWidth and outHeight, without allocating pixels.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Largest power-of-two downscale that keeps both sides at or above the target size
                val sampleSize = generateSequence(1) { it * 2 }
                    .takeWhile { bounds.outWidth / (it * 2) >= LOGO_TARGET_SIZE && bounds.outHeight / (it * 2) >= LOGO_TARGET_SIZE }
                    .lastOrNull()?.let { it * 2 } ?: 1
                // For a 400x300 image, halving once leaves 200x150 and halving twice would give 75
                // < 96, so this decodes at 200x150 with sampleSize 2.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                })
            } finally {
                connection.disconnect()
            }
        }
    }

}
