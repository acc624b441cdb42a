/*
 * Accessibility delegate that reports a view as labeled by the EditText of the owning controller's
 * text input layout.
 */
package app.dns.reconnect;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

public final class LabelDelegate extends View.AccessibilityDelegate {
    public final TextFieldController owner;

    public LabelDelegate(TextFieldController controller) {
        this.owner = controller;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo nodeInfo) {
        // The base call fills in the standard node data first. The label link is skipped when the
        // layout has no EditText.
        super.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        EditText editText = this.owner.textInputLayout.getEditText();
        if (editText != null) {
            nodeInfo.setLabeledBy(editText);
        }
    }
}
