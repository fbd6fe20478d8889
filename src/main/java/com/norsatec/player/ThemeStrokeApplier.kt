/*
 * Outlines a GradientDrawable with a stroke whose width is fixed at construction and whose color
 * is fetched from colorSource on every call.
 */
package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeStrokeApplier(
    private val strokeWidth: Int,
    private val colorSource: () -> Int
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(drawable: GradientDrawable, theme: NativeTheme) {
        drawable.setStroke(strokeWidth, colorSource.invoke())
    }

}
