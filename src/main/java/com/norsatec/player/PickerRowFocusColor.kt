/*
 * Row highlight where focus outranks playing: focused gives the secondary-focused color, playing
 * the picker-playing color, anything else transparent.
 */
package com.norsatec.player

import android.graphics.Color

internal class PickerRowFocusColor(
    private val focused: Boolean,
    private val overlay: NativeOverlay,
    private val playing: Boolean
) : () -> Int {
    override fun invoke(): Int = when {
        focused -> overlay.COLOR_SECONDARY_FOCUSED
        playing -> overlay.COLOR_PICKER_PLAYING
        else -> Color.TRANSPARENT
    }

}
