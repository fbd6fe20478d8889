/*
 * Runnable that shows or hides the soft keyboard for the bridge's web view through the activity's
 * input method service.
 */
package com.norsatec.player

import android.content.Context
import android.view.inputmethod.InputMethodManager

/** Shows or hides the soft keyboard for the bridge's view; kind 0 hides it, any other kind shows it. */
class KeyboardRunnable(
    private val bridge: MainActivity.KeyboardBridge,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            HIDE -> {
                val imm = bridge.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hiding works through the web view's window token, with no flags.
                imm.hideSoftInputFromWindow(bridge.webView.windowToken, 0)
            }
            else -> {
                val target = bridge.webView
                // Focus is requested first because the input method shows the keyboard only for a
                // view that has focus.
                if (!target.hasFocus()) {
                    target.requestFocus()
                }
                val imm = bridge.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(target, 0)
            }
        }
    }

    companion object {
        private const val HIDE = 0
    }
}
