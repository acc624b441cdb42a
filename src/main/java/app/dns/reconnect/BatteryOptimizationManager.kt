package app.dns.reconnect

import android.widget.PopupWindow
import net.obdeno.dns.MainActivity

/**
 * Holds the activity and the battery optimisation dialog that onResume shows
 */
class BatteryOptimizationManager(val activity: MainActivity) {
    var dialogWindow: PopupWindow? = null
}
