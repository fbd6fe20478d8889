package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeColorApplier(
    private val colorSource: () -> Int
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(p1: GradientDrawable, p2: NativeTheme) {
        // Fills the drawable with the source color; the passed theme is not read.
        p1.setColor(colorSource.invoke())
    }

}
