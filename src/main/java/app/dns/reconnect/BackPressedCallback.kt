package app.dns.reconnect

import androidx.activity.OnBackPressedCallback
import net.obdeno.dns.MainActivity

/**
 * Back on API 33 and up: closes open popups first; with none open, the activity leaves.
 */
class BackPressedCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (!activity.menuManager.dismissPopups()) {
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }
}
