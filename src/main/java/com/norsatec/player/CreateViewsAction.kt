/*
 * Wraps the bridge's VLC and view creation as a no-argument action.
 */
package com.norsatec.player

internal class CreateViewsAction(private val bridge: VLCPlayerBridge) : () -> Unit {
    override fun invoke() = bridge.createVLCAndViews()
}
