package app.dns.reconnect;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Wraps a Material TextInputLayout in a public final field, which the constructor sets once.
 */
public final class TextFieldController {
    public final TextInputLayout textInputLayout;

    public TextFieldController(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }
}
