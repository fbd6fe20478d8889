/*
 * Constant color source that returns transparent on every call, for slots that need no fill.
 */
package com.norsatec.player

import android.graphics.Color

internal object PickerTabNoColor : () -> Int {
    override fun invoke(): Int = Color.TRANSPARENT

}
