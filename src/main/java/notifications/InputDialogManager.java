/*
 * Each show call builds a new text field and AlertDialog; the singleton holds no state between
 * calls. maxLength caps input through a LengthFilter, and the cancel button dismisses the dialog
 * without calling back.
 */
package notifications;

import android.content.Context;
import android.text.InputFilter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A dialog with one text field; the confirm button hands the trimmed text to the callback.
 */
public final class InputDialogManager {
    private static final InputDialogManager INSTANCE = new InputDialogManager();

    public interface InputCallback {
        void onInput(String text);
    }

    public static InputDialogManager instance() {
        return INSTANCE;
    }

    public void show(Context context, String title, String hint, String text, String confirm, int maxLength, InputCallback callback) {
        AppCompatEditText input = new AppCompatEditText(context);
        input.setHint(hint);
        // The filter is set before setText, so prefilled text longer than maxLength is cut to that
        // length too.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(text);
        // The callback runs only from the positive button, with leading and trailing whitespace
        // removed; an empty field gives an empty string.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(confirm, (dialog, which) -> callback.onInput(String.valueOf(input.getText()).trim()))
                .show();
    }

    private InputDialogManager() {
    }
}
