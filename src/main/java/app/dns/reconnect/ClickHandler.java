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

    public ClickHandler(MainActivity mainActivity, Serializable serializable, Object obj, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
        this.payload = serializable;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                MainActivity.onDomainPopupClick(this.activity, (String) this.payload, (ImageView) this.target, view);
                return;
            case 1:
                MainActivity.onDomainPopupAltClick(this.activity, (String) this.payload, (ImageView) this.target, view);
                return;
            default:
                MainActivity.onPlanDialogClick(this.activity, (PlanSelection) this.payload, (PopupWindow) this.target, view);
                return;
        }
    }
}
