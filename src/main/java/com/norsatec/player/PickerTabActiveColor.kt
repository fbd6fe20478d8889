/*
 * Tab indicator color, checked in order: selected gives the action color, playing the
 * secondary-focused color, and anything else transparent.
 */
package com.norsatec.player

import android.graphics.Color

internal class PickerTabActiveColor(
    private val selected: Boolean,
    private val overlay: NativeOverlay,
    private val playing: Boolean
) : () -> Int {
    override fun invoke(): Int = when {
        selected -> overlay.COLOR_ACTION
        playing -> overlay.COLOR_SECONDARY_FOCUSED
        else -> Color.TRANSPARENT
    }

}
