/*
 * Supplies a medium-weight sans-serif typeface on each call, for callers that expect a function.
 */
package com.norsatec.player

import android.graphics.Typeface

internal object MediumTypefaceProvider : () -> Typeface {
    override fun invoke(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

}
