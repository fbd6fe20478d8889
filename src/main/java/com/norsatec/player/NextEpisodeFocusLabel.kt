/*
 * Label text color: the on-action color when selected, the regular text color otherwise.
 */
package com.norsatec.player

internal class NextEpisodeFocusLabel(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.COLOR_ON_ACTION else overlay.COLOR_TEXT

}
