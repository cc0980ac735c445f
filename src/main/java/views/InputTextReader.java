package views;

import android.widget.EditText;

public final class InputTextReader {
    private InputTextReader() {}

    /** The field's text without surrounding spaces, as every form saves it. */
    public static String read(EditText field) {
        // Inner spaces are kept, and a blank field reads as an empty string.
        return field.getText().toString().trim();
    }
}
