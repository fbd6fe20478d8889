package com.norsatec.player

import android.view.View

internal class ThemeBackgroundApplier(
    private val colorSource: () -> Int
) : (View, NativeTheme) -> Unit {
    override fun invoke(p1: View, p2: NativeTheme) {
        // The theme argument is not read; the color comes from the source at apply time.
        p1.setBackgroundColor(colorSource.invoke())
    }

}
