/*
 * Background color source: the action color when selected, otherwise the overlay's secondary
 * color.
 */
package com.norsatec.player

internal class NextEpisodePlayBackground(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.COLOR_ACTION else overlay.COLOR_SECONDARY

}
