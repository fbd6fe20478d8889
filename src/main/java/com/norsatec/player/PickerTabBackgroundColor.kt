/*
 * Tab fill: the action color when selected, the theme border color when playing, and otherwise
 * that border color passed through withOpacity with 110.
 */
package com.norsatec.player

internal class PickerTabBackgroundColor(
    private val selected: Boolean,
    private val overlay: NativeOverlay,
    private val playing: Boolean
) : () -> Int {
    override fun invoke(): Int {
        return when {
            selected -> overlay.COLOR_ACTION
            playing -> overlay.theme.value.borderColor
            else -> NativeTheme.withOpacity(overlay.theme.value.borderColor, 110)
        }
    }

}
