package com.norsatec.player

import android.widget.TextView

internal class ThemeTextApplier(
    private val colorSource: () -> Int
) : (TextView, NativeTheme) -> Unit {
    override fun invoke(p1: TextView, p2: NativeTheme) {
        // Color is read from the source at apply time, then a redraw is requested.
        p1.setTextColor(colorSource.invoke())
        p1.invalidate()
    }

}
