/*
 * Returns the primary color when focused; otherwise it returns the current theme's border color,
 * read on each call.
 */
package com.norsatec.player

internal class PickerRowPrimaryColor(
    private val focused: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (focused) overlay.COLOR_PRIMARY else overlay.theme.value.borderColor

}
