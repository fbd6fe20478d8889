/*
 * Pass-through color source that returns whatever the wrapped source yields on each call.
 */
package com.norsatec.player

internal class PickerRowBoxedColorAlt(
    private val colorSource: () -> Int
) : () -> Int {
    override fun invoke(): Int = colorSource.invoke()

}
