package app.dns.reconnect;

// The checked state of a MaterialCheckBox
public enum CheckState {
    UNCHECKED,
    CHECKED,
    INDETERMINATE
}
