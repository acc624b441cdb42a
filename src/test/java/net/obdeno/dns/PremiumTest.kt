/*
 * Robolectric tests of MainActivity's premium gate. Without a purchase, each premium control must
 * open the plan dialog and leave every setting unchanged, and the dialog's plan highlighting,
 * Later and Continue are checked. With a purchase placed in i8.purchases before start, blocking,
 * favouriting, selection, connection and smart mode must survive activity recreation. The helpers
 * read both the screen and the string sets stored in dns_preferences.
 */
package net.obdeno.dns

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dns.reconnect.Purchase
import app.dns.reconnect.i8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

class PremiumTest : AppTest() {
    /**
     * Robolectric's shadow keeps the resource id a drawable was inflated from, so backgrounds
     * compare as ids rather than as pixels.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    private fun prefs(activity: MainActivity, key: String) =
        activity.getSharedPreferences("dns_preferences", Context.MODE_PRIVATE).getStringSet(key, emptySet())

    /**
     * Fails the test unless the newest popup is showing and holds a continueButton, which marks it
     * as the plan dialog. If there is no popup at all, the !! throws.
     */
    private fun premiumDialog() = latestPopup()!!.also {
        assertTrue(it.isShowing)
        assertTrue(it.contentView.findViewById<View>(R.id.continueButton) != null)
    }

    @Test
    fun withoutPremiumEachGateOpensTheDialogAndChangesNothingElse() {
        val activity = startSettled().get()
        val switch = activity.findViewById<SwitchCompat>(R.id.switch1)
        // There is one lambda per premium control: the switch, the Quad row's children at index 2
        // and 3, the row itself, and refresh. Dismissing after each one keeps the next dialog the
        // newest popup.
        val gates = listOf<() -> Unit>(
            { switch.performClick() },
            { row(activity, "Quad").getChildAt(2).performClick() },
            { row(activity, "Quad").getChildAt(3).performClick() },
            { row(activity, "Quad").performClick() },
            { activity.refreshButton.performClick() },
        )
        for (gate in gates) {
            gate()
            idle()
            premiumDialog().dismiss()
        }
        assertFalse(switch.isChecked)
        assertFalse(activity.isSmartModeEnabled)
        assertTrue(activity.blockedServers.isEmpty())
        assertTrue(prefs(activity, "favorited_servers")!!.isEmpty())
        assertFalse(background(row(activity, "Quad")) == R.drawable.server_item_background_selected)
        assertNull(shadowOf(activity.application).nextStartedService)
        // The refresh spin stops after a second, back at rest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, activity.refreshButton.rotation)
    }

    @Test
    fun dialogHighlightsThePlanAndLaterClosesIt() {
        val activity = startSettled().get()
        activity.refreshButton.performClick()
        val dialog = premiumDialog()
        val monthly = dialog.contentView.findViewById<LinearLayout>(R.id.monthlyPlanContainer)
        val yearly = dialog.contentView.findViewById<LinearLayout>(R.id.yearlyPlanContainer)
        // The yearly plan starts highlighted. Choosing monthly moves the selected background to it
        // and puts yearly back on the plain one.
        assertEquals(R.drawable.server_item_background_selected, background(yearly))
        monthly.performClick()
        assertEquals(R.drawable.server_item_background_selected, background(monthly))
        assertEquals(R.drawable.server_item_background, background(yearly))

        dialog.contentView.findViewById<View>(R.id.laterButton).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Subscription required for premium features", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun continueGoesThroughTheStandInAndEndsUnpaid() {
        val activity = startSettled().get()
        activity.refreshButton.performClick()
        val dialog = premiumDialog()
        dialog.contentView.findViewById<View>(R.id.weeklyPlanContainer).performClick()
        dialog.contentView.findViewById<View>(R.id.continueButton).performClick()
        assertFalse(dialog.isShowing)
        // i8.launchBillingFlow posts USER_CANCELED to the main looper for every flow, so after
        // idle the log holds exactly one line, with code 1.
        idle()
        assertEquals(listOf("Purchase not completed: ${i8.USER_CANCELED}"), ShadowLog.getLogsForTag("BillingManager").map { it.msg })
        assertFalse(activity.hasPremium())
    }

    @Test
    fun premiumUnlocksAndKeepsBlockFavouriteSelectionConnectionAndModeAcrossRecreation() {
        // A null prepare result means VpnService.prepare reports consent as already given, so the
        // toggle starts the service directly.
        ShadowVpnService.setPrepareResult(null)
        // i8 answers its purchase query with a copy of this companion list, so a purchase added
        // before start makes the activity come up premium.
        i8.purchases.add(Purchase("obdeno-plus-monthly"))
        val controller = startSettled()
        var activity = controller.get()
        assertTrue(activity.hasPremium())
        // With premium the Quad row has three children, whereas the first test taps a child at
        // index 3.
        assertEquals(3, row(activity, "Quad").childCount)

        // Child 1 of Cisco blocks it and child 2 of Quad favourites it, as the stored sets show.
        // Tapping Google selects it and the toggle connects.
        row(activity, "Cisco").getChildAt(1).performClick()
        row(activity, "Quad").getChildAt(2).performClick()
        row(activity, "Google").performClick()
        activity.findViewById<View>(R.id.toggleButton).performClick()
        assertEquals(setOf("Cisco"), prefs(activity, "blocked_servers"))
        assertEquals(setOf("Quad"), prefs(activity, "favorited_servers"))

        // The recreated activity is a new instance, so everything checked next has to be restored.
        activity = controller.recreate().get()
        idle()
        val list = activity.findViewById<LinearLayout>(R.id.serverListLayout)
        // The favourite moves up to index 1 and the blocked server moves to the end of the list.
        assertEquals(row(activity, "Quad"), list.getChildAt(1))
        assertEquals(row(activity, "Cisco"), list.getChildAt(list.childCount - 1))
        assertEquals(listOf("Cisco"), activity.blockedServers)
        assertEquals(R.drawable.server_item_background_selected, background(row(activity, "Google")))
        assertEquals("CONNECTED", activity.findViewById<TextView>(R.id.statusText).text)
        assertEquals("8.8.8.8" to "Google", activity.currentDnsIp to activity.currentDnsName)

        row(activity, "Cisco").getChildAt(1).performClick()
        row(activity, "Quad").getChildAt(2).performClick()
        assertEquals(emptySet<String>(), prefs(activity, "blocked_servers"))
        assertEquals(emptySet<String>(), prefs(activity, "favorited_servers"))

        // Smart mode, now unlocked, must still be on in both the field and the switch after a
        // second recreation.
        activity.findViewById<SwitchCompat>(R.id.switch1).performClick()
        activity = controller.recreate().get()
        idle()
        assertTrue(activity.isSmartModeEnabled)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.switch1).isChecked)
    }
}
