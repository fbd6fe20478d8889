/*
 * Color source giving the overlay's action color when selected and its secondary color otherwise.
 */
package com.norsatec.player

internal class NextEpisodeCancelBackground(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.COLOR_ACTION else overlay.COLOR_SECONDARY

}
