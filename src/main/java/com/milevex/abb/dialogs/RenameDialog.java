/*
 * Shows an AlertDialog around one EditText made in the constructor; setText prefills that field,
 * and show reads it back when OK is pressed. Cancel only dismisses.
 */
package com.milevex.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.milevex.abb.R;

/**
 * Asks for a new name; OK hands it on unless it is blank.
 */
public class RenameDialog {

    public interface Listener {
        void onRename(String text);
    }

    private final Context context;
    private final Listener listener;
    private final EditText input;

    public RenameDialog(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.input = new EditText(context);
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.item_rename)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String text = input.getText().toString();
                    // The blank check uses the trimmed text, but the untrimmed text is passed on,
                    // so " a " arrives with its spaces and "   " reaches no listener.
                    if (text.trim().length() > 0) {
                        listener.onRename(text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
