package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Resolves a WebView JS dialog from a button. Each JsResult must get exactly one confirm or
 * cancel, or the page's script stays blocked. Kinds 0 and 1 confirm, and kind 2 and any other kind
 * cancel.
 */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                JsResult result1 = result;
                dialogInterface.dismiss();
                result1.confirm();
                return;
            case 1:
                JsResult result2 = result;
                dialogInterface.dismiss();
                result2.confirm();
                return;
            case 2:
                JsResult result3 = result;
                dialogInterface.dismiss();
                result3.cancel();
                return;
            default:
                // This cast requires a JsPromptResult and throws ClassCastException for any other
                // JsResult.
                JsResult result4 = (JsPromptResult) result;
                dialogInterface.dismiss();
                result4.cancel();
                return;
        }
    }
}
