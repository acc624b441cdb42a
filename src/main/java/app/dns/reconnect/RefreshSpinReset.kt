package app.dns.reconnect

import android.animation.ObjectAnimator
import kotlinx.coroutines.delay
import net.obdeno.dns.MainActivity

/**
 * Stops the refresh spin after a second and resets the refresh button rotation
 */
suspend fun refreshSpinReset(spinAnimator: ObjectAnimator, activity: MainActivity) {
    // The spin runs for 1000 ms. cancel leaves the view at its current angle, so rotation is reset
    // to 0 afterwards.
    delay(1000)
    spinAnimator.cancel()
    activity.refreshButton.rotation = 0f
}
