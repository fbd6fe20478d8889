package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Handles a dismissed dialog, for example by back or an outside touch. Every kind cancels the
 * JsResult, so the waiting script resumes as if Cancel had been pressed.
 */
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                JsResult result1 = result;
                dialogInterface.dismiss();
                result1.cancel();
                return;
            case 1:
                JsResult result2 = result;
                dialogInterface.dismiss();
                result2.cancel();
                return;
            default:
                // This cast requires a JsPromptResult and throws ClassCastException for any other
                // JsResult.
                JsResult result3 = (JsPromptResult) result;
                dialogInterface.dismiss();
                result3.cancel();
                return;
        }
    }
}
