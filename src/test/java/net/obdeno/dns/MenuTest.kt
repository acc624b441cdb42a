/*
 * Drives the popup menu, back handling and battery optimisation prompt through a real activity.
 * openMenu clicks R.id.view and requires the menu popup to be showing. The menu test walks the two
 * items, the Help content popup and both close paths. The back test checks that popups close
 * before the activity finishes. The battery test checks when starting the app shows the prompt,
 * using battery_opt_prefs and the power manager's exemption.
 */
package net.obdeno.dns

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MenuTest : AppTest() {
    private fun openMenu(activity: MainActivity) = activity.findViewById<View>(R.id.view).performClick().let {
        activity.menuManager.menuPopup!!.also { assertTrue(it.isShowing) }
    }

    @Test
    fun menuShowsItsItemsAndTheirContentAndCloses() {
        val activity = startSettled().get()
        var menu = openMenu(activity)
        val list = menu.contentView.findViewById<ListView>(R.id.menuListView)
        // Two items, titled in the order About & FAQ, then Help, and each with a start drawable.
        assertEquals(2, list.adapter.count)
        for ((i, title) in listOf("About & FAQ", "Help").withIndex()) {
            val item = list.adapter.getView(i, null, list).findViewById<TextView>(R.id.menuItemText)
            assertEquals(title, item.text)
            assertNotNull(item.compoundDrawables[0])
        }

        // Position 1 opens the Help content, following the order of MenuItemClickListener's
        // contents.
        list.performItemClick(null, 1, 1)
        val content = activity.menuManager.contentPopup!!
        assertTrue(content.isShowing)
        assertEquals("Help", content.contentView.findViewById<TextView>(R.id.contentTitleText).text)
        assertTrue(content.contentView.findViewById<TextView>(R.id.contentTextView).text.contains("Start"))
        // The content popup's back button closes both that popup and the menu beneath it.
        content.contentView.findViewById<View>(R.id.backButton).performClick()
        assertFalse(content.isShowing)
        assertFalse(menu.isShowing)

        menu = openMenu(activity)
        menu.contentView.findViewById<View>(R.id.closeButton).performClick()
        assertFalse(menu.isShowing)
    }

    @Test
    fun backClosesPopupsFirstThenLeaves() {
        val activity = startSettled().get()
        var menu = openMenu(activity)
        // The dispatcher path and the deprecated onBackPressed both dismiss an open menu without
        // finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(menu.isShowing)
        menu = openMenu(activity)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(menu.isShowing)
        assertFalse(activity.isFinishing)
        // With no popup open, back finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun batteryPromptShowsOnFirstResumeUnlessExemptDismissedOrSnoozed() {
        var activity = startSettled().get()
        // startSettled's first resume shows the prompt, so the latest popup is that prompt.
        var dialog = latestPopup()!!
        dialog.contentView.findViewById<View>(R.id.laterButton).performClick()
        assertFalse(dialog.isShowing)

        activity = start().get()
        dialog = latestPopup()!!
        // Optimise opens the battery optimisation settings and closes the prompt.
        dialog.contentView.findViewById<View>(R.id.optimizeButton).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(dialog.isShowing)

        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("battery_opt_prefs", Context.MODE_PRIVATE)
        // Three reasons not to prompt: a snooze that never expires, a permanent dismissal and a
        // battery optimisation exemption.
        val cases = listOf<() -> Unit>(
            { prefs.edit().putBoolean("user_snoozed_optimization", true).putLong("snooze_until_time", Long.MAX_VALUE).commit() },
            { prefs.edit().clear().putBoolean("user_permanently_dismissed", true).commit() },
            {
                prefs.edit().clear().commit()
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            },
        )
        for (case in cases) {
            // Each case dismisses the old prompt first, then starts a new activity.
            dialog.dismiss()
            case()
            start()
            // No new popup means the latest popup is still the old, dismissed prompt.
            assertEquals(dialog, latestPopup())
        }
        // The last case cleared the preferences, yet the flag is set again, so the start while
        // exempt recorded it.
        assertTrue(prefs.getBoolean("user_permanently_dismissed", false))
    }
}
