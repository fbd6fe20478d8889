/*
 * Fills a GradientDrawable with one solid color taken from colorSource on each invocation; the
 * theme parameter is not read.
 */
package com.norsatec.player

import android.graphics.drawable.GradientDrawable

internal class ThemeColorApplier(
    private val colorSource: () -> Int
) : (GradientDrawable, NativeTheme) -> Unit {
    override fun invoke(drawable: GradientDrawable, theme: NativeTheme) {
        drawable.setColor(colorSource.invoke())
    }

}
