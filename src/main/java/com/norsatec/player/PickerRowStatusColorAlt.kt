/*
 * Status color: the theme's "success" entry when selected, else muted; a missing "success" key
 * makes getValue throw.
 */
package com.norsatec.player

internal class PickerRowStatusColorAlt(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.theme.value.colors.getValue("success").toInt() else overlay.COLOR_PICKER_MUTED

}
