package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeGradientApplier(
    private val colorSource: () -> IntArray
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(p1: GradientDrawable, p2: NativeTheme) {
        // Gradient colors are fetched on each apply; the theme argument is not read.
        p1.setColors(colorSource.invoke())
    }

}
