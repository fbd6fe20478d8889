package com.norsatec.player

import android.content.res.ColorStateList
import android.widget.ImageView

internal object NextEpisodeTvIconTint : (ImageView, NativeTheme) -> Unit {
    override fun invoke(p1: ImageView, p2: NativeTheme) {
        // Tints with the brand color of the theme passed in, not a stored theme.
        p1.imageTintList = ColorStateList.valueOf(p2.brandColor)
    }

}
