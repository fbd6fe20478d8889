package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeStrokeApplier(
    private val strokeWidth: Int,
    private val colorSource: () -> Int
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(p1: GradientDrawable, p2: NativeTheme) {
        // Stroke width is fixed at construction; only its color is re-read per apply.
        p1.setStroke(strokeWidth, colorSource.invoke())
    }

}
