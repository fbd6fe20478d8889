/*
 * Text color source: the on-action color for the selected item and the normal text color
 * otherwise.
 */
package com.norsatec.player

internal class PickerTextColor(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.COLOR_ON_ACTION else overlay.COLOR_TEXT

}
