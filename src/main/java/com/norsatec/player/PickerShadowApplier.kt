/*
 * Sets a TextView's shadow for legibility. When enabled, the shadow has a 2dp radius and no offset
 * and is black or white, whichever has the higher contrast ratio with the colorSource color; black
 * wins ties. When disabled, the shadow is cleared. In both cases the background is made
 * transparent, and the theme argument is not read.
 */
package com.norsatec.player

import android.graphics.Color
import android.widget.TextView

internal class PickerShadowApplier(
    private val shadowOn: Boolean,
    private val overlay: NativeOverlay,
    private val colorSource: () -> Int
) : (TextView, NativeTheme) -> Unit {
    override fun invoke(view: TextView, theme: NativeTheme) {
        if (shadowOn) {
            val radius = overlay.dp(2).toFloat()
            val colorInt = colorSource.invoke()
            // Pick whichever of black or white contrasts better with the text color
            val shadowColor = if (NativeTheme.Companion.contrastRatio(colorInt, Color.BLACK) >= NativeTheme.Companion.contrastRatio(colorInt, Color.WHITE)) {
                Color.BLACK
            } else {
                Color.WHITE
            }
            view.setShadowLayer(radius, 0f, 0f, shadowColor)
        } else {
            view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        }
        view.setBackgroundColor(Color.TRANSPARENT)
    }

}
