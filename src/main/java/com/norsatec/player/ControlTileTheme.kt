/*
 * Function object that restyles a menu tile by delegating to its own applyTheme.
 */
package com.norsatec.player

internal object ControlTileTheme : (NativeOverlay.MenuTile, NativeTheme) -> Unit {
    override fun invoke(tile: NativeOverlay.MenuTile, theme: NativeTheme) {
        tile.applyTheme(theme)
    }

}
