/*
 * Pairs a fixed MaterialCheckBox with a mutable CheckState, which stays null until a caller
 * assigns it.
 */
package app.dns.reconnect;

public final class CheckBoxHolder {
    public final com.google.android.material.checkbox.MaterialCheckBox checkBox;
    public CheckState state;

    public CheckBoxHolder(com.google.android.material.checkbox.MaterialCheckBox checkBox) {
        this.checkBox = checkBox;
    }
}
