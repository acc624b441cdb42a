/*
 * Shows a side panel popup with a title and an HTML body, three quarters of the screen wide and
 * pinned to the top-start corner of the anchor view's window. dismissPopups closes it together
 * with any menu popup. anchorView must be set before showContent, or the popup is stored but never
 * shown.
 */
package app.dns.reconnect

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import net.obdeno.dns.MainActivity
import net.obdeno.dns.R

/**
 * MenuPopups - Manages menu popups for MainActivity
 */
class MenuPopups(val activity: MainActivity) {
    var menuPopup: PopupWindow? = null
    var contentPopup: PopupWindow? = null
    var anchorView: View? = null
    /**
     * Index-aligned with menuIcons: position 0 pairs with ic_about, position 1 with ic_help.
     */
    val menuTitles = arrayOf("About & FAQ", "Help")
    @JvmField
    val menuIcons = arrayOf(
        R.drawable.ic_about,
        R.drawable.ic_help
    )

    /**
     * Returns true only if at least one popup was open. Both references are cleared, so an
     * immediate second call returns false.
     */
    fun dismissPopups(): Boolean {
        var dismissed = false
        contentPopup?.let {
            it.dismiss()
            contentPopup = null
            dismissed = true
        }
        menuPopup?.let {
            it.dismiss()
            menuPopup = null
            dismissed = true
        }
        return dismissed
    }

    @Suppress("DEPRECATION")
    fun getScreenWidth(): Int {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // currentWindowMetrics exists from API 30 (R); older releases fall back to the deprecated
        // Display width.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            bounds.width()
        } else {
            val display = windowManager.defaultDisplay
            display.width
        }
    }

    fun showContent(title: String, htmlContent: String) {
        val inflater = LayoutInflater.from(activity)
        val contentView = inflater.inflate(R.layout.menu_content_view, FrameLayout(activity), false)

        val screenWidth = getScreenWidth()
        // For example, a 1080 px wide screen gives an 810 px wide popup.
        val popupWidth = (screenWidth * 0.75).toInt()

        // Passing true makes the popup focusable, so it takes touch and back-key input; the
        // MATCH_PARENT height fills the window vertically.
        contentPopup = PopupWindow(contentView, popupWidth, LinearLayout.LayoutParams.MATCH_PARENT, true).apply {
            animationStyle = R.style.MenuAnimation
            // Increase elevation in dark mode
            val isDarkMode = (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            // The night mask isolates the dark-mode bits of uiMode, so other configuration flags
            // don't affect the test.
            elevation = if (isDarkMode) 15f else 10f
            isOutsideTouchable = true
        }

        contentView.findViewById<TextView>(R.id.contentTitleText).text = title
        contentView.findViewById<TextView>(R.id.contentTextView).text = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT)

        contentView.findViewById<ImageView>(R.id.backButton).setOnClickListener {
            dismissPopups()
        }

        anchorView?.let { anchor ->
            contentPopup?.showAtLocation(anchor, Gravity.START or Gravity.TOP, 0, 0)
            contentView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.menu_enter))
        }
    }
}
