/*
 * Text color source: on-action color when selected, otherwise the overlay's normal text color.
 */
package com.norsatec.player

internal class NextEpisodeFocusText(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.COLOR_ON_ACTION else overlay.COLOR_TEXT

}
