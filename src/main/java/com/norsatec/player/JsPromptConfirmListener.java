/*
 * Answers a JavaScript prompt with the text from the given EditText, after closing the dialog.
 */
package com.norsatec.player;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public JsPromptConfirmListener(EditText input, JsPromptResult result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The dialog closes before the answer is sent, whichever button index arrives.
        dialogInterface.dismiss();
        // Strips leading and trailing characters up to and including the space character.
        result.confirm(input.getText().toString().trim());
    }
}
