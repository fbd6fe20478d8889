/*
 * Sets a GradientDrawable's gradient colors to the array colorSource returns, evaluated again on
 * every call; the theme is not read.
 */
package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeGradientApplier(
    private val colorSource: () -> IntArray
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(drawable: GradientDrawable, theme: NativeTheme) {
        drawable.setColors(colorSource.invoke())
    }

}
