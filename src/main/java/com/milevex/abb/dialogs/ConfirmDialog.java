/*
 * Collects the title, texts and button labels through setters and builds the AlertDialog only in
 * show, so every setter must run before show. The message and extraText are joined with a blank
 * line: message A with extraText B shows A, an empty line, then B. A null extraText shows the
 * message alone. The negative button has no listener, so it only dismisses.
 */
package com.milevex.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks a question; only the positive button runs the callback.
 */
public class ConfirmDialog {

    private final Context context;
    /**
     * Runs on the main thread when the positive button is pressed, after which the dialog closes.
     */
    private final Runnable callback;
    private String title;
    private String message;
    private String extraText;
    private String positiveText;
    private String negativeText;
    private boolean highlighted = false;

    public ConfirmDialog(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessageText(String message) {
        this.message = message;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * A highlighted dialog shows its positive button in the accent colour.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void show() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(extraText == null ? message : message + "\n\n" + extraText)
                .setPositiveButton(positiveText, (d, which) -> callback.run())
                .setNegativeButton(negativeText, null)
                .show();
        // getButton returns the button only after show() has built the dialog, so the colour is
        // set afterwards.
        if (highlighted) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getColor(android.R.color.holo_orange_dark));
        }
    }
}
