package com.norsatec.player

internal object ControlTileTheme : (NativeOverlay.MenuTile, NativeTheme) -> Unit {
    /**
     * Lets a MenuTile be themed through the shared (target, theme) applier shape.
     */
    override fun invoke(p1: NativeOverlay.MenuTile, p2: NativeTheme) {
        p1.applyTheme(p2)
    }

}
