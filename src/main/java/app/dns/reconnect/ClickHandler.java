/*
 * One click listener class serves three actions. The actionId given at construction picks the
 * action, and each action forwards the activity, the payload, the target and the clicked view to a
 * static MainActivity handler.
 */
package app.dns.reconnect;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.Serializable;

import net.obdeno.dns.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;
    public final Serializable payload;
    public final Object target;

    public ClickHandler(MainActivity activity, Serializable payload, Object target, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 and 1 cast payload to String and target to ImageView. Any other id, such as 2 or
        // -1, falls to the plan handler, so payload must then be a PlanSelection and target a
        // PopupWindow, or the cast throws ClassCastException.
        switch (this.actionId) {
            case 0:
                MainActivity.onBlockIconClick(this.activity, (String) this.payload, (ImageView) this.target, view);
                return;
            case 1:
                MainActivity.onFavoriteIconClick(this.activity, (String) this.payload, (ImageView) this.target, view);
                return;
            default:
                MainActivity.onPlanDialogClick(this.activity, (PlanSelection) this.payload, (PopupWindow) this.target, view);
                return;
        }
    }
}
