package app.dns.reconnect;

public final class CheckBoxHolder {
    public final com.google.android.material.checkbox.b checkBox;
    public CheckState state;

    public CheckBoxHolder(com.google.android.material.checkbox.b checkBox) {
        this.checkBox = checkBox;
    }
}
