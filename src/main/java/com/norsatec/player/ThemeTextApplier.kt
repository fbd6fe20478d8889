/*
 * Sets a TextView's text color from colorSource, then invalidates the view so it redraws; the
 * theme goes unused.
 */
package com.norsatec.player

import android.widget.TextView

internal class ThemeTextApplier(
    private val colorSource: () -> Int
) : (TextView, NativeTheme) -> Unit {
    override fun invoke(view: TextView, theme: NativeTheme) {
        view.setTextColor(colorSource.invoke())
        view.invalidate()
    }

}
