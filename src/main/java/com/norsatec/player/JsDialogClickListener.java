/*
 * Button handler for JavaScript dialogs that dismisses the dialog and then confirms or cancels its
 * JsResult, depending on kind; the button index is not used.
 */
package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kinds 0 and 1 confirm and kind 2 cancels. Any other kind cancels after a cast to
        // JsPromptResult, which fails unless a prompt result was passed.
        switch (kind) {
            case 0:
                dialogInterface.dismiss();
                result.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                result.confirm();
                return;
            case 2:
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
