/*
 * Bitmap LRU cache whose maxSize counts bytes, because each entry is weighed by its byteCount.
 */
package com.norsatec.player

import android.graphics.Bitmap
import android.util.LruCache

internal class LogoCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

}
