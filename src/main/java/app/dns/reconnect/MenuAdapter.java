/*
 * Array adapter for a popup menu list. It shows each string in the menu_item layout, with a left
 * icon taken from the owning MenuPopups.
 */
package app.dns.reconnect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import net.obdeno.dns.MainActivity;
import net.obdeno.dns.R;

public final class MenuAdapter extends ArrayAdapter<String> {
    public final MenuPopups popups;

    public MenuAdapter(MenuPopups menuPopups, MainActivity mainActivity, String[] items) {
        super(mainActivity, R.layout.menu_item, R.id.menuItemText, items);
        this.popups = menuPopups;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View itemView = super.getView(position, convertView, parent);
        Intrinsics.checkNotNullExpressionValue(itemView, "getView(...)");
        ((TextView) itemView.findViewById(R.id.menuItemText)).setCompoundDrawablesWithIntrinsicBounds(this.popups.menuIcons[position], 0, 0, 0);
        return itemView;
    }
}
