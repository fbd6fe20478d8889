/*
 * Wraps another color source and forwards each call to it unchanged.
 */
package com.norsatec.player

internal class PickerRowBoxedColor(
    private val colorSource: () -> Int
) : () -> Int {
    override fun invoke(): Int = colorSource.invoke()

}
