package app.dns.reconnect

import android.view.View
import android.widget.AdapterView
import net.obdeno.dns.R

/**
 * Opens the content popup of the clicked menu item, in the order of MenuPopups.menuTitles
 */
class MenuItemClickListener(private val menuPopups: MenuPopups) : AdapterView.OnItemClickListener {
    private val contents = arrayOf(R.string.menu_about_content, R.string.menu_help_content)

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        menuPopups.showContent(menuPopups.menuTitles[position], menuPopups.activity.getString(contents[position]))
    }
}
