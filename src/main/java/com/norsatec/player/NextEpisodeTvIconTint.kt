/*
 * Tints an ImageView with the theme's brand color through a single-color ColorStateList, so every
 * view state shares it.
 */
package com.norsatec.player

import android.content.res.ColorStateList
import android.widget.ImageView

internal object NextEpisodeTvIconTint : (ImageView, NativeTheme) -> Unit {
    override fun invoke(icon: ImageView, theme: NativeTheme) {
        icon.imageTintList = ColorStateList.valueOf(theme.brandColor)
    }

}
