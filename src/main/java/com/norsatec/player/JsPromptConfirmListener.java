package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * Confirms a JS prompt with the typed text trimmed.
 */
public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public JsPromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = input;
        JsPromptResult jsPromptResult = result;
        // The dialog is dismissed before the result is sent. The prompt always resolves as
        // confirm, even with empty input.
        dialogInterface.dismiss();
        String obj = editText.getText().toString();
        // Strips leading and trailing characters up to and including the space character.
        int length = obj.length() - 1;
        int i2 = 0;
        boolean z = false;
        while (i2 <= length) {
            char charAt = obj.charAt(!z ? i2 : length);
            boolean v = charAt < ' ' || charAt == ' ';
            if (!z) {
                if (!v) {
                    z = true;
                } else {
                    i2++;
                }
            } else if (!v) {
                break;
            } else {
                length--;
            }
        }
        String obj2 = obj.subSequence(i2, length + 1).toString();
        jsPromptResult.confirm(obj2);
    }
}
