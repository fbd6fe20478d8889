/*
 * Handles the cancel of a JavaScript dialog by dismissing the dialog and then cancelling its
 * JsResult, so the WebView gets an answer.
 */
package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Kinds 0 and 1 act the same way. Any other kind casts result to JsPromptResult, so that
        // kind must be built with a prompt result.
        switch (kind) {
            case 0:
                dialogInterface.dismiss();
                result.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                result.cancel();
                return;
            default:
                JsPromptResult promptResult = (JsPromptResult) result;
                dialogInterface.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
