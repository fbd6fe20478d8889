/*
 * Selected rows get the theme's "success" color and other rows the muted picker color; getValue
 * throws if that key is missing.
 */
package com.norsatec.player

internal class PickerRowStatusColor(
    private val selected: Boolean,
    private val overlay: NativeOverlay
) : () -> Int {
    override fun invoke(): Int = if (selected) overlay.theme.value.colors.getValue("success").toInt() else overlay.COLOR_PICKER_MUTED

}
