/*
 * Sets a view's background to the color its source returns at call time; the theme argument is
 * ignored.
 */
package com.norsatec.player

import android.view.View

internal class ThemeBackgroundApplier(
    private val colorSource: () -> Int
) : (View, NativeTheme) -> Unit {
    override fun invoke(view: View, theme: NativeTheme) {
        view.setBackgroundColor(colorSource.invoke())
    }

}
