/*
 * Runs the main screen of a DNS switching app: it lists DNS providers with their measured latency,
 * lets the user pick, favourite or block them, and starts or stops CustomVpnService with the
 * chosen server IP. Latency results come from DnsLatencyChecker through onLatencyResult and
 * onLatencyCheckComplete and are kept per provider in serverLatencyResults. The rows are rebuilt
 * by reorganizeServerList, which reads each row's text back into a name and a latency. Connecting
 * runs from onToggleButtonClick through the VPN consent launcher, startVpnService and
 * startVpnConnection, and updateUiState then starts or stops the smart mode reconnect job while
 * latency monitoring runs alongside. Premium state from BillingManager gates smart mode, locked
 * servers, favourites, blocking and continuous monitoring, while favourites and blocked names are
 * kept in shared preferences and the connection state survives recreation through the saved
 * instance state.
 */
package net.obdeno.dns

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dns.reconnect.BackPressedCallback
import app.dns.reconnect.BatteryOptimizationManager
import app.dns.reconnect.BillingManager
import app.dns.reconnect.ClickHandler
import app.dns.reconnect.DnsLatencyChecker
import app.dns.reconnect.LatencyCallback
import app.dns.reconnect.MenuAdapter
import app.dns.reconnect.MenuItemClickListener
import app.dns.reconnect.MenuPopups
import app.dns.reconnect.PlanSelection
import app.dns.reconnect.PremiumStatusListener
import app.dns.reconnect.dg0
import app.dns.reconnect.gi
import app.dns.reconnect.h8
import app.dns.reconnect.i8
import app.dns.reconnect.refreshSpinReset
import app.dns.reconnect.sy
import app.dns.reconnect.uy
import app.dns.reconnect.vy

/**
 * Acts as the DnsLatencyChecker callback target and as BillingManager's premium listener, so
 * latency results and premium changes both arrive here and both end in a rebuild of the server
 * list.
 */
class MainActivity : AppCompatActivity(), LatencyCallback, PremiumStatusListener {

    /**
     * Shows "CONNECTED" or "DISCONNECTED"; only updateUiState writes it.
     */
    private lateinit var statusText: TextView
    /**
     * Public so that code outside this class can also write the latency label;
     * updateLatencyDisplay, stopVpnService and updateUiState set it here.
     */
    lateinit var latencyText: TextView
    private lateinit var toggleButton: MaterialButton
    private lateinit var statusDot: View
    private lateinit var serverListLayout: LinearLayout
    /**
     * Public so that refreshSpinReset and other outside code can reach the button whose spin
     * animateRefreshButton starts.
     */
    lateinit var refreshButton: MaterialButton
    private lateinit var smartModeSwitch: SwitchCompat
    /**
     * Replaced by a new TextView on each list rebuild; reorganizeServerList compares rows against
     * it to skip the header.
     */
    private lateinit var headerView: TextView
    private lateinit var batteryOptimizationManager: BatteryOptimizationManager

    /**
     * Set only through updateUiState, which also drives the status views, the auto reconnect job
     * and the monitoring loops that check this flag on each pass.
     */
    var isVpnActive = false
    val dnsLatency = DnsLatencyChecker()
    /**
     * "--" is also what getProviderNameFromIP returns for an IP that belongs to no provider, so
     * the two share one marker for "none".
     */
    var currentDnsName = "--"
    /**
     * Empty while disconnected; stopVpnService clears it and startVpnConnection passes it to the
     * service as the "dns_server" extra.
     */
    var currentDnsIp = ""
    /**
     * Holds an IP, not a provider name, and is set by tapping a row in manual mode or by
     * startVpnConnection. Lookups turn it back into a name through getProviderNameFromIP.
     */
    private var selectedServer: String? = null
    /**
     * Order matters here: manual mode lists favourites in this list's order, but after
     * loadPreferences the order is that of the stored set.
     */
    private val favoritedServers = mutableListOf<String>()
    /**
     * Holds provider names, not IPs; blocked providers are left out of findBestAvailableServer and
     * shown under a separate header at the end of the list.
     */
    val blockedServers = mutableListOf<String>()
    /**
     * Read in almost every list and connect path; the switch listener in setupSmartMode is the
     * place where the user changes it.
     */
    var isSmartModeEnabled = false
    /**
     * Written only by onPremiumStatusChanged and read through hasPremium.
     */
    private var hasPremiumFeatures = false
    private var latencyHistory: MutableList<Float> = mutableListOf()
    /**
     * Turned off in onPause (except during a configuration change) so the premium monitoring loop
     * exits on its next check, and turned on again in onResume.
     */
    var isMonitoringEnabled = true
    /**
     * Reset to Float.MAX_VALUE, meaning "no reading yet", in stopVpnService, like the other
     * latency fields below.
     */
    private var lowestLatency = Float.MAX_VALUE
    private var isConfigurationChanging = false
    private var latencyMonitorJob: Job? = null
    private var autoReconnectJob: Job? = null

    private var confidenceInValue = 0          // Confidence in the displayed value
    /**
     * Saved and restored with the instance state; Float.MAX_VALUE stands for "no reading".
     */
    var displayedLatency: Float = Float.MAX_VALUE     // Currently displayed latency
    var previousGoodLatency: Float = Float.MAX_VALUE // Previous good reading (for fallback)
    var bestDnsServer: String = "1.1.1.1"
    /**
     * Provider names whose row still shows "--ms"; initializeEmptyServerList adds every provider
     * and updateProviderLatency removes each one as its first value lands.
     */
    val pendingLatencyChecks = mutableSetOf<String>()
    /**
     * Maps provider name to the lowest latency in ms seen for any of its IPs;
     * findBestAvailableServer picks from this map.
     */
    val serverLatencyResults = mutableMapOf<String, Float>()

    /**
     * Cleared in onCreate when state is restored and in the first onResume, so the battery
     * optimization dialog is considered at most once per fresh start of the activity.
     */
    private var isFirstLaunch = true

    private lateinit var billingClient: i8
    private lateinit var billingManager: BillingManager

    /**
     * A provider counts as free when any of its IPs is here, so rows for providers that have an IP
     * in this list carry no lock icon for free users.
     */
    private val freeServers = listOf(
        "8.8.8.8", "8.8.4.4",        // Google DNS (Free)
        "77.88.8.8", "77.88.8.1",    // Yandex DNS (Free)
        "156.154.70.1", "156.154.71.1" // Neustar DNS (Free)
    )

    /**
     * Passed to the billing client builder in initializeBillingClient; it only logs the update.
     */
    private val purchasesUpdatedListener = sy { billingResult, _ ->
        Log.d("Billing", "Purchase updated: ${billingResult.a}")
    }

    // DNS provider to IP mapping
    val dnsProviderIPs = mapOf(
        "CloudFlare" to listOf("1.1.1.1", "1.0.0.1"),
        "Google" to listOf("8.8.8.8", "8.8.4.4"),
        "Quad" to listOf("9.9.9.9", "9.9.9.11", "149.112.112.112", "149.112.112.11"),
        "Yandex" to listOf("77.88.8.8", "77.88.8.1"),
        "Cisco" to listOf("208.67.222.222", "208.67.220.220"),
        "Open" to listOf("208.67.220.123", "208.67.222.123"),
        "Guard" to listOf("94.140.14.14", "94.140.15.15"),
        "Comodo" to listOf("8.26.56.26", "8.20.247.20"),
        "Control" to listOf("76.76.2.11", "76.76.10.11"),
        "Clean" to listOf("185.228.168.9", "185.228.169.9"),
        "Safe" to listOf("195.46.39.39", "195.46.39.40"),
        "Sb" to listOf("185.222.222.222", "45.11.45.11"),
        "Neustar" to listOf("156.154.70.1", "156.154.71.1"),
        "Watch" to listOf("84.200.69.80", "84.200.70.40"),
    )

    /**
     * Holds the anchor, the popup window and the menu titles for the side menu built in the click
     * listener in onCreate.
     */
    lateinit var menuManager: MenuPopups

    // VPN permission launcher
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Consent granted, so the same connect path as a direct start runs.
                startVpnService()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // A non-null bundle means recreation, so the saved connection and mode replace the
        // defaults, and the first launch battery dialog is no longer considered.
        if (savedInstanceState != null) {
            isFirstLaunch = false
            isVpnActive = savedInstanceState.getBoolean("isVpnActive", false)
            currentDnsIp = savedInstanceState.getString("currentDnsIp", "1.1.1.1")
            currentDnsName = savedInstanceState.getString("currentDnsName", "--")
            isSmartModeEnabled = savedInstanceState.getBoolean("isSmartModeEnabled", false)
            selectedServer = savedInstanceState.getString("selectedServer")
            displayedLatency = savedInstanceState.getFloat("displayedLatency", Float.MAX_VALUE)

            // Both lists restored here are cleared and refilled from shared preferences by
            // loadPreferences further down.
            savedInstanceState.getStringArrayList("favoritedServers")?.let {
                favoritedServers.clear()
                favoritedServers.addAll(it)
            }

            savedInstanceState.getStringArrayList("blockedServers")?.let {
                blockedServers.clear()
                blockedServers.addAll(it)
            }
        }

        statusText = findViewById(R.id.statusText)
        latencyText = findViewById(R.id.latencyText)
        toggleButton = findViewById(R.id.toggleButton)
        statusDot = findViewById(R.id.statusDot)
        serverListLayout = findViewById(R.id.serverListLayout)
        refreshButton = findViewById(R.id.refreshButton)
        smartModeSwitch = findViewById(R.id.switch1)

        // The restored state can only be shown once the views are bound
        if (savedInstanceState != null) {
            // Applies the restored connection to the status views and, in smart mode, restarts the
            // reconnect job; monitoring resumes for a restored connection.
            updateUiState(isVpnActive)
            if (isVpnActive) {
                startLatencyMonitoring()
            }
        }

        // A restored flag stands: the switch's own state is restored only after onCreate
        if (savedInstanceState == null) isSmartModeEnabled = smartModeSwitch.isChecked

        // Initialize menu manager
        menuManager = MenuPopups(this)
        // The listener must be set so that premium changes reach onPremiumStatusChanged and
        // rebuild the list.
        billingManager = BillingManager(this)
        billingManager.premiumStatusListener = this

        // Initialize server list with empty values first
        initializeEmptyServerList()

        // Start checking all servers asynchronously
        startIncrementalLatencyChecks()

        // Runs after the bundle restore, so the preference sets win over the restored lists.
        loadPreferences()
        initializeBillingClient()

        // Set initial state
        latencyText.text = getString(R.string.ping_label)
        // The latency checks finish asynchronously, so bestDnsServer still holds its initial value
        // here. onLatencyCheckComplete updates it later. A restored connection keeps its server.
        if (!isVpnActive) {
            currentDnsIp = bestDnsServer
            currentDnsName = getProviderNameFromIP(currentDnsIp)
        }

        batteryOptimizationManager = BatteryOptimizationManager(this)

        // Set up click listeners
        findViewById<View>(R.id.view).setOnClickListener { anchor ->
            menuManager.anchorView = anchor
            // The menu view, its size and its listeners are rebuilt on every tap, and the new
            // window is stored on menuManager so dismissPopups and the back handling can close it.
            val menuActivity = menuManager.activity
            val menuView = LayoutInflater.from(menuActivity)
                .inflate(R.layout.menu_window, FrameLayout(menuActivity), false)
            // Focusable popup 75% of the screen width and full height, for example 810 px wide on
            // a 1080 px screen.
            val menuWindow = PopupWindow(
                menuView,
                (menuManager.getScreenWidth() * 0.75).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
            )
            menuWindow.animationStyle = R.style.MenuAnimation
            menuWindow.elevation = 10f
            menuWindow.isOutsideTouchable = true
            menuManager.menuPopup = menuWindow

            menuView.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                menuManager.dismissPopups()
            }
            val menuList = menuView.findViewById<ListView>(R.id.menuListView)
            menuList.adapter = MenuAdapter(menuManager, menuActivity, menuManager.menuTitles)
            menuList.onItemClickListener = MenuItemClickListener(menuManager)

            // Shown from the top start corner of the anchor's window; the enter animation is
            // started on the content after showing.
            menuManager.menuPopup?.showAtLocation(anchor, Gravity.TOP or Gravity.START, 0, 0)
            menuView.startAnimation(AnimationUtils.loadAnimation(menuActivity, R.anim.menu_enter))
        }

        // The spin is shown to every user, while the reconnect inside runs only for premium users;
        // free users get the premium dialog instead.
        refreshButton.setOnClickListener {
            animateRefreshButton()
            requiresSubscription {
                // Reconnect so the current server gets re-evaluated
                if (isVpnActive) {
                    // Stopping and starting again sends STOP then START to the service, and in
                    // smart mode startVpnService picks the current fastest server.
                    stopVpnService()
                    startVpnService()
                }
            }
        }

        setupButton()

        // Initialize server list early
        initializeServerList()

        // setDecorFitsSystemWindows exists from API 30 on; older versions clear the system UI
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Let the content fit inside the system bars
            window.setDecorFitsSystemWindows(true)
        } else {
            // For older versions
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = 0
        }

        // Update layout based on current mode
        if (isSmartModeEnabled) {
            // Applied before setupSmartMode attaches the switch listener, so the isChecked writes
            // in these methods do not run the listener here.
            updateUiForSmartMode()
        } else {
            updateUiForManualMode()
        }

        setupSmartMode()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the overridden onBackPressed closes the menu instead.
            onBackPressedDispatcher.addCallback(this, BackPressedCallback(this))
        }
    }

    /**
     * Builds the billing client with the purchase listener; the result is kept in billingClient.
     */
    private fun initializeBillingClient() {
        val builder = h8(this)
        builder.c = purchasesUpdatedListener
        builder.b = gi()
        billingClient = builder.a()
    }

    /**
     * Appends one row for the provider: text first, then an optional lock, the block icon and the
     * star. Other methods rely on the text view being child 0 and on its text reading "name 23ms"
     * or "name --ms".
     */
    private fun addServerToList(providerName: String, latency: Float?) {
        val ips = dnsProviderIPs[providerName] ?: emptyList()
        // A provider without an entry has no IPs, so it counts as not free.
        val isFree = ips.any { isServerFree(it) }

        val serverItem = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16, 12, 16, 12)

            // Set background WITH light border
            background = context.getDrawable(if (isNightMode()) R.drawable.server_item_background_dark else R.drawable.server_item_background)
        }

        val textView = TextView(this).apply {
            // latency.toInt() drops the fraction, so 23.9f shows as "23ms".
            text = if (latency != null) "$providerName ${latency.toInt()}ms" else "$providerName --ms"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            gravity = Gravity.START
            textSize = 14f
        }
        serverItem.addView(textView)

        // Lock shown only to free users on providers with no free IP, for example Cisco; Google,
        // Yandex and Neustar never get it.
        if (!isFree && !hasPremium()) {
            ImageView(this).apply {
                setImageResource(R.drawable.ic_lock)
                layoutParams = LinearLayout.LayoutParams(14.dpToPx(), 14.dpToPx()).apply {
                    setMargins(0, 0, 8.dpToPx(), 0)
                }
                setColorFilter(Color.GRAY)
                serverItem.addView(this)
            }
        }

        val blockIcon = ImageView(this).apply {
            setImageResource(R.drawable.ic_remove) // Minus icon for block
            isClickable = true
            setColorFilter(Color.GRAY)  // Initially grey
            layoutParams = LinearLayout.LayoutParams(24.dpToPx(), 24.dpToPx()).apply {
                setMargins(0, 0, 8.dpToPx(), 0)
            }
            // The grey filter set just above is replaced with red for a provider already blocked,
            // so rebuilt rows keep the blocked look.
            if (blockedServers.contains(providerName)) {
                setColorFilter(Color.RED) // Set red if already blocked
            }
            // Code 0 sends taps to onBlockIconClick with this provider and icon.
            setOnClickListener(ClickHandler(this@MainActivity, providerName, this, 0))
        }

        val favoriteIcon = ImageView(this).apply {
            setImageResource(R.drawable.ic_star)
            isClickable = true
            // Gold for a favourite, light grey otherwise, each time the row is rebuilt.
            setColorFilter(Color.parseColor(if (favoritedServers.contains(providerName)) "#FFD700" else "#AAAAAA"))
            layoutParams = LinearLayout.LayoutParams(24.dpToPx(), 24.dpToPx())
            // Code 1 sends taps to onFavoriteIconClick.
            setOnClickListener(ClickHandler(this@MainActivity, providerName, this, 1))
        }

        serverItem.addView(blockIcon)
        serverItem.addView(favoriteIcon)

        // Add spacing between items
        (serverItem.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 8.dpToPx())

        serverListLayout.addView(serverItem)
    }

    /**
     * Writes a provider's new latency into its row and then rebuilds the whole list so the order
     * follows the new value. A null latency returns before the rebuild, leaving the row as it was.
     */
    fun updateProviderLatency(providerName: String, latency: Float?) {
        // Keep the existing value when there is no result
        if (latency == null) {
            return
        }

        // Find and update the provider's entry in the UI
        for (i in 0 until serverListLayout.childCount) {
            val child = serverListLayout.getChildAt(i)
            if (child is LinearLayout) {
                val textView = child.getChildAt(0)
                if (textView is TextView && textView.text.toString().contains(providerName)) {
                    // Uses the server_latency_format resource, whose output the row parsing in
                    // reorganizeServerList reads back.
                    textView.text = getString(R.string.server_latency_format, providerName, latency.toInt())
                    pendingLatencyChecks.remove(providerName)
                    break
                }
            }
        }

        reorganizeServerList()
    }

    // Extension function to convert dp to pixels
    private fun Int.dpToPx(): Int {
        // Truncates toward zero: 14 dp at density 2.75 gives 38 px.
        return (this * resources.displayMetrics.density).toInt()
    }

    // Initialize list with empty latency values
    fun initializeEmptyServerList() {
        // Clear existing views first
        serverListLayout.removeAllViews()

        // Add header
        headerView = TextView(this).apply {
            id = View.generateViewId()
            text = getString(R.string.servers_header)
            gravity = Gravity.CENTER
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(8, 8, 8, 8)
        }
        serverListLayout.addView(headerView)

        // Add all providers with empty latency values and mark them as pending
        dnsProviderIPs.keys.forEach { providerName ->
            pendingLatencyChecks.add(providerName)
            addServerToList(providerName, null)
        }
    }

    // Load preferences from disk
    private fun loadPreferences() {
        val prefs = getSharedPreferences("dns_preferences", MODE_PRIVATE)
        favoritedServers.clear()
        favoritedServers.addAll(prefs.getStringSet("favorited_servers", emptySet()) ?: emptySet())
        blockedServers.clear()
        blockedServers.addAll(prefs.getStringSet("blocked_servers", emptySet()) ?: emptySet())
    }

    // Initialize server list with fixed items
    private fun initializeServerList() {
        serverListLayout.removeAllViews()

        headerView = TextView(this).apply {
            id = View.generateViewId()
            text = getString(R.string.servers_header)
            gravity = Gravity.CENTER
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(8, 8, 8, 8)
        }
        serverListLayout.addView(headerView)

        dnsProviderIPs.keys.forEach { providerName ->
            addServerToList(providerName, null)
        }
    }

    private fun isNightMode(): Boolean {
        // Compares only the night bits of uiMode, so an undefined night setting counts as day.
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Takes an IP, not a provider name.
     */
    private fun isServerFree(server: String): Boolean {
        return freeServers.contains(server)
    }

    fun hasPremium(): Boolean {
        return hasPremiumFeatures
    }

    /**
     * Animates the list alpha between 1.0 and 0.6 and the switch text color between text_color and
     * primary_color over 300 ms. Going to smart mode runs 1.0 to 0.6 and text_color to
     * primary_color; going back runs both in reverse.
     */
    fun animateModeTransition(toSmartMode: Boolean) {
        // Animate alpha change for server list
        val serverListStartAlpha = if (toSmartMode) 1.0f else 0.6f
        val serverListTargetAlpha = if (!toSmartMode) 1.0f else 0.6f
        val smartTextColor =
            getColor(if (toSmartMode) R.color.text_color else R.color.primary_color)
        val manualTextColor =
            getColor(if (!toSmartMode) R.color.text_color else R.color.primary_color)

        val serverListAnimator =
            ValueAnimator.ofFloat(serverListStartAlpha, serverListTargetAlpha)
        serverListAnimator.duration = 300
        serverListAnimator.addUpdateListener { animation ->
            serverListLayout.alpha = animation.animatedValue as Float
        }

        val smartModeAnimator = ValueAnimator.ofArgb(smartTextColor, manualTextColor)
        smartModeAnimator.duration = 300
        smartModeAnimator.addUpdateListener { animation ->
            smartModeSwitch.setTextColor(animation.animatedValue as Int)
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(serverListAnimator, smartModeAnimator)
        animatorSet.start()
    }

    /**
     * Runs the action only for premium users; everyone else gets the premium dialog and the action
     * is dropped.
     */
    private fun requiresSubscription(action: () -> Unit) {
        if (hasPremium()) {
            action()
        } else {
            showPremiumFeaturesDialog()
        }
    }

    private fun refreshUIForCurrentMode() {
        if (isSmartModeEnabled) {
            updateUiForSmartMode()
        } else {
            updateUiForManualMode()
        }
    }

    /**
     * Smart mode makes rows inert: their click listeners are removed and each row gets the
     * selected background, so no single row stands out as chosen.
     */
    private fun updateUiForSmartMode() {
        // Set blue background in auto mode
        findViewById<ScrollView>(R.id.scrollView2).background = getDrawable(R.drawable.some_blue_background)

        // Set stronger alpha effect for auto mode (0.6)
        serverListLayout.alpha = 0.6f

        // Writing isChecked runs the switch listener when the value changes and the listener is
        // attached.
        smartModeSwitch.isChecked = true

        // Change all server items in the list to match auto mode
        for (i in 0 until serverListLayout.childCount) {
            val server = serverListLayout.getChildAt(i)
            if (server is LinearLayout) {
                server.isClickable = false
                server.setOnClickListener(null)

                // Use selected background for better visual feedback in auto mode
                server.setBackgroundResource(R.drawable.server_item_background_selected)
            }
        }
    }

    /**
     * Manual mode gives every row a click listener that selects its provider, resets the
     * backgrounds and then re-highlights the selected server.
     */
    private fun updateUiForManualMode() {
        // Restore background in manual mode
        findViewById<ScrollView>(R.id.scrollView2).background = getDrawable(R.drawable.server_item_background)

        // Restore alpha and switch state
        serverListLayout.alpha = 1.0f
        smartModeSwitch.isChecked = false

        // Make all server items responsive to clicks in manual mode
        for (i in 0 until serverListLayout.childCount) {
            val server = serverListLayout.getChildAt(i)
            if (server is LinearLayout) {
                server.isClickable = true

                // Use the normal background for dark/light mode
                server.setBackgroundResource(
                    if (isNightMode()) R.drawable.server_item_background_dark
                    else R.drawable.server_item_background
                )

                // Set click listener for selecting servers
                server.setOnClickListener { view ->

                    if (view is LinearLayout && view.childCount > 0) {
                        val textView = view.getChildAt(0)
                        if (textView is TextView) {
                            // The name is the text before the first space, for example "Yandex"
                            // from "Yandex 40ms", and its first IP is 77.88.8.8.
                            val providerName = textView.text.toString().split(" ")[0]
                            val serverIp = getIpFromProviderName(providerName)

                            // The check uses the provider's first IP, so for a free user Google,
                            // Yandex and Neustar are selectable; a locked provider opens the
                            // premium dialog and leaves the selection unchanged.
                            if (isServerFree(serverIp) || hasPremium()) {
                                // Selecting only records the IP and highlights the row; the
                                // connection starts with the toggle button.
                                selectedServer = serverIp
                                highlightSelectedServer(view)
                            } else {
                                showPremiumFeaturesDialog()
                            }
                        }
                    }
                }
            }
        }

        if (selectedServer != null) {
            highlightCurrentlySelectedServer()
        }
    }

    /**
     * Cancels any earlier job first, so one reconnect loop exists at a time. The loop ends once
     * the VPN is off or smart mode is off, checked before each 30 second wait.
     */
    private fun startAutoReconnect() {
        stopAutoReconnect()
        autoReconnectJob = lifecycleScope.launch {
            // Switch to the fastest non-blocked server while connected in smart mode
            while (isActive && isVpnActive && isSmartModeEnabled) {
                delay(30_000L)
                val bestServer = findBestAvailableServer()
                // Connecting goes through updateUiState, which replaces this job with a new one,
                // so the 30 second wait starts over after each switch.
                if (bestServer != currentDnsIp) {
                    currentDnsIp = bestServer
                    currentDnsName = getProviderNameFromIP(bestServer)
                    startVpnConnection()
                }
            }
        }
    }

    private fun stopAutoReconnect() {
        autoReconnectJob?.cancel()
        autoReconnectJob = null
    }

    // Find lowest latency between all non-blocked providers
    fun findBestAvailableServer(): String {
        val bestServer = serverLatencyResults
            .filter { it.key !in blockedServers }
            .minByOrNull { it.value }

        bestServer?.let {
            return dnsProviderIPs[it.key]?.firstOrNull() ?: "1.1.1.1"
        }
        return "1.1.1.1"
    }

    fun getIpFromProviderName(providerName: String): String {
        return dnsProviderIPs[providerName]?.firstOrNull() ?: "1.1.1.1"
    }

    // Rebuild the server list: sorted by latency, favorites first in manual mode, blocked servers last
    fun reorganizeServerList() {
        // Captured before the rebuild and used to choose the final UI pass, so a mode change
        // during the rebuild does not change it.
        val isManualMode = !isSmartModeEnabled

        data class ServerData(
            val name: String,
            val latency: Float?,
            val isSelected: Boolean = false
        )

        val serverDataList = mutableListOf<ServerData>()

        // Extract data from existing views
        for (i in 0 until serverListLayout.childCount) {
            val child = serverListLayout.getChildAt(i)
            if (child is LinearLayout && child != headerView) {
                val itemTextView = child.getChildAt(0) as TextView
                val itemParts = itemTextView.text.toString().split(" ")
                val providerName = itemParts[0]

                // Extract latency if possible
                val latency = if (itemParts.size > 1 && itemParts[1] != "--ms") {
                    itemParts[1].replace("ms", "").toFloatOrNull()
                } else null

                // Check if selected
                val isSelected = selectedServer != null &&
                        getProviderNameFromIP(selectedServer!!) == providerName

                serverDataList.add(ServerData(providerName, latency, isSelected))
            }

            refreshUIForCurrentMode()
            if (!isSmartModeEnabled && selectedServer != null) {
                highlightCurrentlySelectedServer()
            }
        }

        // Remove all existing views
        serverListLayout.removeAllViews()

        // Add header
        val headerText = if (isSmartModeEnabled) getString(R.string.live_speed_ranking) else getString(R.string.servers_header)
        headerView = TextView(this).apply {
            text = headerText
            gravity = Gravity.CENTER
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(8, 8, 8, 8)
        }
        serverListLayout.addView(headerView)

        if (isSmartModeEnabled) {
            // Sort by latency and add back
            val sortedList = serverDataList
                .filter { it.name !in blockedServers } // Filter out blocked servers
                .sortedWith(compareBy { if (it.latency == null) Float.MAX_VALUE else it.latency })

            for (server in sortedList) {
                addServerToList(server.name, server.latency)
            }

            // Add blocked servers at the bottom
            if (blockedServers.isNotEmpty()) {
                val blockedHeader = TextView(this).apply {
                    text = getString(R.string.blocked_header)
                    gravity = Gravity.CENTER
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(8, 16, 8, 8)
                }
                serverListLayout.addView(blockedHeader)

                for (server in serverDataList
                    .filter { it.name in blockedServers }
                    .sortedWith(compareBy { if (it.latency == null) Float.MAX_VALUE else it.latency })) {
                    addServerToList(server.name, server.latency)
                }
            }
        } else {
            // In manual mode, put favorites first
            // First add favorites in their original order
            for (favName in favoritedServers) {
                val server = serverDataList.find { it.name == favName }
                if (server != null && favName !in blockedServers) {
                    addServerToList(server.name, server.latency)
                }
            }

            // Then add non-favorites that aren't blocked, sorted by latency
            val normalServers = serverDataList.filter {
                it.name !in favoritedServers && it.name !in blockedServers
            }.sortedWith(compareBy { if (it.latency == null) Float.MAX_VALUE else it.latency })

            for (server in normalServers) {
                addServerToList(server.name, server.latency)
            }

            // Finally add blocked servers
            if (blockedServers.isNotEmpty()) {
                val blockedHeader = TextView(this).apply {
                    text = getString(R.string.blocked_header)
                    gravity = Gravity.CENTER
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(8, 16, 8, 8)
                }
                serverListLayout.addView(blockedHeader)

                for (server in serverDataList
                    .filter { it.name in blockedServers }
                    .sortedWith(compareBy { if (it.latency == null) Float.MAX_VALUE else it.latency })) {
                    addServerToList(server.name, server.latency)
                }
            }
        }

        // Apply correct UI state based on the mode at the start of the rebuild
        if (!isManualMode) {
            updateUiForSmartMode()
        } else {
            updateUiForManualMode()

            // Re-highlight selected server if needed
            if (!isSmartModeEnabled && selectedServer != null) {
                val providerName = getProviderNameFromIP(selectedServer!!)

                for (i in 0 until serverListLayout.childCount) {
                    val child = serverListLayout.getChildAt(i)
                    if (child is LinearLayout && child.childCount > 0) {
                        // The row is found again through the id of its first child before
                        // highlighting.
                        val textView = child.findViewById<TextView>(child.getChildAt(0).id)
                        if (textView != null && textView.text.toString().contains(providerName)) {
                            highlightSelectedServer(child)
                            // Stops at the first row that matches the selected provider.
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search over providers; the first provider listing the IP wins, and an unknown IP
     * gives "--".
     */
    fun getProviderNameFromIP(serverIP: String): String {
        return dnsProviderIPs.entries.find { it.value.contains(serverIP) }?.key ?: "--"
    }

    /**
     * Clears the highlight from every row, then marks only the given one. Header text views are
     * skipped since they are not LinearLayouts.
     */
    private fun highlightSelectedServer(selectedView: View) {
        // Remove highlight from all servers
        for (i in 0 until serverListLayout.childCount) {
            val child = serverListLayout.getChildAt(i)
            if (child is LinearLayout) {
                child.setBackgroundResource(
                    if (isNightMode()) R.drawable.server_item_background_dark
                    else R.drawable.server_item_background
                )
            }
        }
        if (selectedView is LinearLayout) {
            selectedView.setBackgroundResource(R.drawable.server_item_background_selected)
        }
    }

    // Find the first server view in the list (skipping header)
    fun findFirstServerView(): LinearLayout? {
        for (i in 0 until serverListLayout.childCount) {
            val child = serverListLayout.getChildAt(i)
            if (child is LinearLayout) {
                return child
            }
        }
        return null
    }

    /**
     * Highlights the row of the provider that owns selectedServer; nothing changes when the IP
     * maps to no row.
     */
    private fun highlightCurrentlySelectedServer() {
        if (selectedServer == null) return

        val providerName = getProviderNameFromIP(selectedServer!!)

        for (i in 0 until serverListLayout.childCount) {
            val child = serverListLayout.getChildAt(i)
            if (child is LinearLayout) {
                val textView = child.getChildAt(0) as? TextView
                if (textView != null && textView.text.toString().contains(providerName)) {
                    highlightSelectedServer(child)
                    break
                }
            }
        }
    }

    /**
     * Values above zero show as whole ms, for example 41.8 becomes "41ms"; zero or less shows
     * "--ms". The write is posted to the main thread so the IO monitoring loop can call it.
     */
    fun updateLatencyDisplay(latency: Float) {
        val displayText = if (latency > 0) "${latency.toInt()}ms" else "--ms"
        lifecycleScope.launch(Dispatchers.Main) {
            latencyText.text = displayText
        }
    }

    private fun shake(button: MaterialButton) {
        button.startAnimation(AnimationUtils.loadAnimation(button.context, R.anim.shake_animation))
    }

    /**
     * Starts checking all DNS servers for latency
     * Updates server latency results in real-time
     */
    fun startIncrementalLatencyChecks() {
        lifecycleScope.launch(Dispatchers.IO) {
            dnsLatency.checkAllServers(dnsProviderIPs.values.flatten(), this@MainActivity)
        }
    }

    private fun setupSmartMode() {
        // Free users see the switch jump back and get the premium dialog; the revert happens
        // inside this listener, and the mode flag is left untouched.
        smartModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!hasPremium()) {
                // Revert the switch for free users
                smartModeSwitch.isChecked = !isChecked
                showPremiumFeaturesDialog()
                return@setOnCheckedChangeListener
            }

            isSmartModeEnabled = isChecked
            if (isChecked) {
                updateUiForSmartMode()
                if (isVpnActive) {
                    // Restarting while connected makes startVpnService pick the fastest server,
                    // and updateUiState then starts the reconnect loop.
                    stopVpnService()
                    startVpnService()
                } else {
                    lifecycleScope.launch(Dispatchers.IO) {
                        withContext(Dispatchers.Main) {
                            animateModeTransition(true)
                        }
                    }
                }
            } else {
                updateUiForManualMode()
                animateModeTransition(false)
                // Leaving smart mode clears the selection, stops the reconnect job and
                // disconnects, so the user has to choose a server again.
                selectedServer = null
                stopAutoReconnect()
                if (isVpnActive) {
                    stopVpnService()
                }
            }
            // The rebuild changes the header text and the ordering rules to match the new mode.
            reorganizeServerList()
        }
    }

    /**
     * Premium only. The star color set here lasts until the list is rebuilt, which
     * onFavoriteIconClick does right after this call, when addServerToList sets the row colors
     * again.
     */
    private fun toggleFavoriteStatus(providerName: String, starIcon: ImageView) {
        if (!hasPremium()) {
            showPremiumFeaturesDialog()
            return
        }

        if (favoritedServers.contains(providerName)) {
            // Remove from favorites
            favoritedServers.remove(providerName)
            starIcon.setColorFilter(Color.WHITE)
        } else {
            // Add to favorites
            favoritedServers.add(providerName)
            starIcon.setColorFilter(Color.YELLOW)
        }

        // Save favorites
        saveFavorites()
    }

    /**
     * Premium only. Blocking the selected provider clears the selection, and blocking the
     * connected provider disconnects; unblocking changes neither.
     */
    private fun toggleBlockStatus(providerName: String, blockIcon: ImageView) {
        if (!hasPremium()) {
            showPremiumFeaturesDialog()
            return
        }

        if (blockedServers.contains(providerName)) {
            blockedServers.remove(providerName)
            blockIcon.setColorFilter(Color.GRAY)  // Set grey when unblocked
        } else {
            blockedServers.add(providerName)
            blockIcon.setColorFilter(Color.RED)   // Set red when blocked
            if (selectedServer != null && getProviderNameFromIP(selectedServer!!) == providerName) {
                selectedServer = null
            }
            if (isVpnActive && currentDnsName == providerName) {
                stopVpnService()
            }
        }
        saveBlocked()
    }

    /**
     * Saves the list as a set, so its order is not kept across restarts.
     */
    private fun saveFavorites() {
        val prefs = getSharedPreferences("dns_preferences", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putStringSet("favorited_servers", favoritedServers.toSet())
        editor.apply()
    }

    private fun saveBlocked() {
        val prefs = getSharedPreferences("dns_preferences", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putStringSet("blocked_servers", blockedServers.toSet())
        editor.apply()
    }

    private fun setupButton() {
        toggleButton.setOnClickListener { onToggleButtonClick(it) }
    }

    /**
     * Smart mode connects to the fastest non-blocked provider, for premium users only. Manual mode
     * needs a selected server, refuses a blocked one with a toast, and lets free users connect
     * only to free IPs. With nothing selected the toggle button shakes.
     */
    private fun startVpnService() {
        if (isSmartModeEnabled) {
            requiresSubscription {
                // Connect to the fastest available server
                currentDnsIp = findBestAvailableServer()
                currentDnsName = getProviderNameFromIP(currentDnsIp)
                startVpnConnection()
            }
        } else {
            val serverIp = selectedServer
            if (serverIp != null) {
                val providerName = getProviderNameFromIP(serverIp)
                if (blockedServers.contains(providerName)) {
                    Toast.makeText(
                        this,
                        "Cannot connect to blocked server. Please select another server.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // Same check as row selection, repeated because the user may have lost premium
                // after choosing a server.
                if (isServerFree(selectedServer!!) || hasPremium()) {
                    currentDnsIp = selectedServer!!
                    currentDnsName = getProviderNameFromIP(currentDnsIp)
                    startVpnConnection()
                } else {
                    showPremiumFeaturesDialog()
                }
            } else {
                // Shake the button to indicate an invalid selection
                shake(toggleButton)
            }
        }
    }

    /**
     * Spins the refresh button endlessly at one turn per 120 ms; refreshSpinReset is handed the
     * animator to stop it and reset the button.
     */
    private fun animateRefreshButton() {
        val animator = ObjectAnimator.ofFloat(
            findViewById<View>(R.id.refreshButton),
            "rotation",
            0f,
            360f
        ).apply {
            duration = 120  // Faster spin
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE  // Spin continuously
        }
        animator.start()

        lifecycleScope.launch {
            // Stop the spin and reset the button
            refreshSpinReset(animator, this@MainActivity)
        }
    }

    /**
     * Shows the plan picker as a focusable popup over a 75% black overlay. The overlay is added to
     * the decor root and removed in the dismiss listener, so every way of closing the popup clears
     * it.
     */
    private fun showPremiumFeaturesDialog() {
        // Create dark overlay
        val darkOverlay = View(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            alpha = 0.75f
        }

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.premium_features_dialog, FrameLayout(this), false)

        // Get the root view (decorView)
        val rootView = window.decorView.rootView as ViewGroup

        // Add dark overlay to root view
        rootView.addView(darkOverlay)

        val screenWidth = resources.displayMetrics.widthPixels
        // 85% of the screen width, for example 918 px on a 1080 px screen.
        val popupWidth = (screenWidth * 0.85).toInt()
        val popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT

        val popupWindow = PopupWindow(
            view,
            popupWidth,
            popupHeight,
            true
        ).apply {
            animationStyle = R.style.MenuAnimation
            elevation = 10f
            isOutsideTouchable = false
            setOnDismissListener {
                rootView.removeView(darkOverlay)
            }
        }

        // Selected plan tracking, defaults to the yearly plan
        val selectedPlan = PlanSelection("obdeno-plus-early")

        // Set up pricing plan selection
        val monthlyContainer = view.findViewById<LinearLayout>(R.id.monthlyPlanContainer)
        val yearlyContainer = view.findViewById<LinearLayout>(R.id.yearlyPlanContainer)
        val weeklyContainer = view.findViewById<LinearLayout>(R.id.weeklyPlanContainer)

        monthlyContainer.setOnClickListener {
            selectedPlan.planId = "obdeno-plus-monthly"
            highlightSelectedPlan(view, R.id.monthlyPlanContainer)
        }
        yearlyContainer.setOnClickListener {
            selectedPlan.planId = "obdeno-plus-early"
            highlightSelectedPlan(view, R.id.yearlyPlanContainer)
        }
        weeklyContainer.setOnClickListener {
            selectedPlan.planId = "obdeno-plus-weekly"
            highlightSelectedPlan(view, R.id.weeklyPlanContainer)
        }

        // Highlight the default plan (yearly)
        highlightSelectedPlan(view, R.id.yearlyPlanContainer)

        // Set up continue button
        val continueButton = view.findViewById<MaterialButton>(R.id.continueButton)
        // Code 2 sends the tap to onPlanDialogClick with the selected plan and this popup.
        continueButton.setOnClickListener(ClickHandler(this, selectedPlan, popupWindow, 2))

        // Set up later button
        val laterButton = view.findViewById<MaterialButton>(R.id.laterButton)
        laterButton.setOnClickListener {
            Toast.makeText(this, "Subscription required for premium features", Toast.LENGTH_SHORT).show()
            popupWindow.dismiss()
        }

        // Show the popup
        popupWindow.showAtLocation(window.decorView.rootView, Gravity.CENTER, 0, 0)

        // Apply animation
        val animation = AnimationUtils.loadAnimation(this, R.anim.menu_enter)
        view.startAnimation(animation)
    }

    companion object {
        // Click bodies that ClickHandler dispatches to: the block icon, the star and Continue
        @JvmStatic
        fun onBlockIconClick(activity: MainActivity, providerName: String, blockIcon: ImageView, view: View) = with(activity) {
            // Toggles first and then rebuilds, so the row moves under or out of the blocked header
            // at once.
            toggleBlockStatus(providerName, blockIcon)
            reorganizeServerList()
        }

        @JvmStatic
        fun onFavoriteIconClick(activity: MainActivity, providerName: String, starIcon: ImageView, view: View) = with(activity) {
            toggleFavoriteStatus(providerName, starIcon)
            reorganizeServerList()
        }

        @JvmStatic
        fun onPlanDialogClick(activity: MainActivity, selectedPlan: PlanSelection, popupWindow: PopupWindow, view: View) = with(activity) {
            val planId = selectedPlan.planId
            Log.d("billingManager", "Subscribe button clicked for plan: $planId, desired offer ID: null")
            if (!billingManager.isConnected) {
                Log.e("billingManager", "Not connected to Google Play, attempting to reconnect")
                Toast.makeText(billingManager.context, "Connecting to Google Play...", Toast.LENGTH_SHORT).show()
                billingManager.connect()
            } else {
                Log.d("billingManager", "Querying for subscription details")
                val paramsBuilder = uy()
                val productList = listOf(vy())
                // Product type is always "subs", so the set holds one entry and the type check
                // never throws.
                if (productList.isEmpty()) {
                    throw IllegalArgumentException("Product list cannot be empty.")
                }
                val productTypes = HashSet<String>()
                for (product in productList) {
                    productTypes.add("subs")
                }
                if (productTypes.size > 1) {
                    throw IllegalArgumentException("All products should be of the same product type.")
                }
                paramsBuilder.a = dg0.k(productList)
                if (paramsBuilder.a == null) {
                    throw IllegalArgumentException("Product list must be set to a non empty list.")
                }
                val params = uy()
                params.a = paramsBuilder.a
                // The callback hands both results and the chosen plan id to
                // billingManager.onProductDetailsResponse.
                billingManager.billingClient.d(params) { billingResult, productDetailsList ->
                    billingManager.onProductDetailsResponse(billingResult, productDetailsList, planId)
                }
            }
            popupWindow.dismiss()
        }
    }

    // Helper to highlight the selected plan
    private fun highlightSelectedPlan(dialogView: View, selectedContainerId: Int) {
        // Reset all plan containers to default background
        dialogView.findViewById<LinearLayout>(R.id.monthlyPlanContainer).setBackgroundResource(R.drawable.server_item_background)
        dialogView.findViewById<LinearLayout>(R.id.yearlyPlanContainer).setBackgroundResource(R.drawable.server_item_background)
        dialogView.findViewById<LinearLayout>(R.id.weeklyPlanContainer).setBackgroundResource(R.drawable.server_item_background)

        // Set the selected plan container to the highlight background
        dialogView.findViewById<LinearLayout>(selectedContainerId).setBackgroundResource(R.drawable.server_item_background_selected)
    }

    /**
     * Sends "STOP" to CustomVpnService, then updates the status views, which also ends the
     * reconnect job, and clears the monitoring job and every latency field.
     */
    private fun stopVpnService() {
        val intent = Intent(this, CustomVpnService::class.java)
        intent.action = "STOP"
        startService(intent)

        // Runs before stopLatencyMonitoring so isVpnActive is already false there and the display
        // gets reset.
        updateUiState(false)
        stopLatencyMonitoring()

        // Reset variables
        currentDnsName = "--"
        currentDnsIp = ""
        latencyText.text = getString(R.string.ping_label)
        latencyHistory.clear()
        lowestLatency = Float.MAX_VALUE
        displayedLatency = Float.MAX_VALUE
        confidenceInValue = 0
        previousGoodLatency = Float.MAX_VALUE
    }

    /**
     * Sends "START" with currentDnsIp, so callers must set currentDnsIp first. It also makes the
     * connected server the selection, so manual mode highlights the row in use.
     */
    fun startVpnConnection() {
        val intent = Intent(this, CustomVpnService::class.java)
        intent.action = "START"
        intent.putExtra("dns_server", currentDnsIp)
        startService(intent)

        // In smart mode this also starts or restarts the 30 second reconnect loop.
        updateUiState(true)
        // Always keep track of the selected server
        selectedServer = currentDnsIp
        if (!isSmartModeEnabled) {
            highlightCurrentlySelectedServer()
        }
        startLatencyMonitoring()
    }

    /**
     * Free users get one reading with no stored job; premium users get a loop measuring once per
     * second that stops when isVpnActive or isMonitoringEnabled turns false or the job is
     * cancelled. A null measurement shows as "--ms".
     */
    private fun startLatencyMonitoring() {
        if (!hasPremium()) {
            // Free users still get a single latency reading
            lifecycleScope.launch(Dispatchers.Main) {
                val latency = withContext(Dispatchers.IO) {
                    dnsLatency.measureLatency(currentDnsIp)
                }
                updateLatencyDisplay(latency ?: 0f)
            }
            return
        }

        // Premium users get continuous monitoring
        latencyMonitorJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive && isVpnActive && isMonitoringEnabled) {
                val latency = dnsLatency.measureLatency(currentDnsIp)
                updateLatencyDisplay(latency ?: 0f)
                delay(1000L)
            }
        }
    }

    /**
     * A cancelled job is set to null; the display goes back to "--ms" only when the VPN is off.
     */
    private fun stopLatencyMonitoring() {
        latencyMonitorJob?.cancel()
        latencyMonitorJob = null
        if (!isVpnActive) {
            updateLatencyDisplay(0f)
        }
    }

    /**
     * Changes the connection flag together with the status text, button label, dot color and
     * background. Connecting in smart mode starts the reconnect loop and disconnecting always
     * stops it, so callers should not set isVpnActive directly.
     */
    private fun updateUiState(connected: Boolean) {
        isVpnActive = connected
        statusText.text = if (connected) "CONNECTED" else "DISCONNECTED"
        toggleButton.text = if (connected) "Stop" else "Start"
        statusDot.backgroundTintList = ColorStateList.valueOf(
            if (connected) Color.GREEN else Color.RED
        )

        if (!connected) {
            latencyText.text = getString(R.string.ping_label)
            stopAutoReconnect()
        } else if (isSmartModeEnabled) {
            // In smart mode, keep switching to the best server while connected
            startAutoReconnect()
        }

        val statusContainer = findViewById<LinearLayout>(R.id.statusContainer)
        statusContainer.background = getDrawable(
            if (connected) R.drawable.status_background_connected
            else R.drawable.status_background_disconnected
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Close the menu first if it is open
        if (!menuManager.dismissPopups()) {
            // Back falls through to the default handling only when dismissPopups reports that no
            // menu was closed.
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // During a rotation or other configuration change the monitoring keeps running; any other
        // pause stops it.
        isConfigurationChanging = isChangingConfigurations
        if (!isConfigurationChanging) {
            isMonitoringEnabled = false
            stopLatencyMonitoring()
        }
    }

    override fun onResume() {
        super.onResume()
        isMonitoringEnabled = true

        // Start monitoring if VPN is connected
        if (isVpnActive) {
            // After a configuration change the job may still be running, so a new one starts only
            // when none is active; after a plain pause monitoring always restarts.
            if (isConfigurationChanging) {
                // If this is after a configuration change, verify monitoring job exists
                if (latencyMonitorJob == null || latencyMonitorJob!!.isActive.not()) {
                    startLatencyMonitoring()
                }
            } else {
                startLatencyMonitoring()
            }
        }

        isConfigurationChanging = false

        // Ensure UI matches current mode
        refreshUIForCurrentMode()

        // Start/restart latency checks if server list is empty
        if (serverListLayout.childCount <= 1) { // Only header exists
            initializeEmptyServerList()
            startIncrementalLatencyChecks()
        }

        // Keep the stored battery optimization state in line with the system setting
        val batteryActivity = batteryOptimizationManager.activity
        val batteryPrefs = batteryActivity.getSharedPreferences("battery_opt_prefs", MODE_PRIVATE)
        val wasActuallyDisabled = batteryPrefs.getLong("last_actually_disabled", 0L) > 0L
        val appPackage = batteryActivity.packageName
        val powerManager = batteryActivity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(appPackage)) {
            if (!batteryPrefs.getBoolean("user_permanently_dismissed", false)) {
                batteryPrefs.edit().putBoolean("user_permanently_dismissed", true)
                    .putBoolean("user_snoozed_optimization", false)
                    .putLong("last_actually_disabled", System.currentTimeMillis()).apply()
            }
        } else if (batteryPrefs.getBoolean("user_permanently_dismissed", false) && wasActuallyDisabled) {
            // Optimization was turned back on, so ask again
            batteryPrefs.edit().putBoolean("user_snoozed_optimization", false)
                .putBoolean("user_permanently_dismissed", false).putLong("snooze_until_time", 0L)
                .putLong("last_actually_disabled", 0L).apply()
        }

        // Check if we need to show battery optimization dialog
        if (isFirstLaunch) {
            isFirstLaunch = false // Mark first launch as complete

            // Only show dialog if:
            // 1. App is not already whitelisted
            // 2. User hasn't permanently dismissed the dialog
            // 3. Either user has never snoozed OR snooze period has expired
            val dialogActivity = batteryOptimizationManager.activity
            val dialogPrefs = dialogActivity.getSharedPreferences("battery_opt_prefs", MODE_PRIVATE)
            val dialogPowerManager = dialogActivity.getSystemService(Context.POWER_SERVICE) as PowerManager
            var showDialog = true
            // The dialog shows only when the app is not exempt, the user has not dismissed it for
            // good and no snooze is running; a snooze whose end time has passed is cleared first.
            if (!dialogPowerManager.isIgnoringBatteryOptimizations(dialogActivity.packageName) &&
                !dialogPrefs.getBoolean("user_permanently_dismissed", false)) {
                var isSnoozed = dialogPrefs.getBoolean("user_snoozed_optimization", false)
                val snoozeUntil = dialogPrefs.getLong("snooze_until_time", 0L)
                if (isSnoozed && System.currentTimeMillis() >= snoozeUntil) {
                    dialogPrefs.edit().putBoolean("user_snoozed_optimization", false)
                        .putLong("snooze_until_time", 0L).apply()
                    isSnoozed = false
                }
                if (isSnoozed) {
                    showDialog = false
                }
            } else {
                showDialog = false
            }

            if (showDialog) {
                // Show the dialog after the UI is rendered
                findViewById<View>(android.R.id.content).post {
                    val managerActivity = batteryOptimizationManager.activity
                    val darkOverlay = View(managerActivity).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(Color.BLACK)
                        alpha = 0.75f
                    }
                    val dialogView = LayoutInflater.from(managerActivity)
                        .inflate(R.layout.battery_optimization_dialog, FrameLayout(managerActivity), false)
                    // The overlay goes on the decor root and the dismiss listener removes it, so
                    // Later, the settings button and any other dismissal all clear it.
                    val rootView = managerActivity.window.decorView.rootView as ViewGroup
                    rootView.addView(darkOverlay)

                    val dialogWindow = PopupWindow(
                        dialogView,
                        (managerActivity.resources.displayMetrics.widthPixels * 0.85).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true
                    ).apply {
                        animationStyle = R.style.MenuAnimation
                        elevation = 10f
                        isOutsideTouchable = false
                        setOnDismissListener {
                            rootView.removeView(darkOverlay)
                        }
                    }
                    batteryOptimizationManager.dialogWindow = dialogWindow

                    dialogView.findViewById<MaterialButton>(R.id.laterButton).setOnClickListener {
                        batteryOptimizationManager.dialogWindow?.dismiss()
                    }
                    dialogView.findViewById<MaterialButton>(R.id.optimizeButton).setOnClickListener {
                        // Opens the system list of battery optimization exemptions and closes the
                        // dialog; the result is read back on the next onResume.
                        managerActivity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        batteryOptimizationManager.dialogWindow?.dismiss()
                    }

                    batteryOptimizationManager.dialogWindow?.showAtLocation(
                        managerActivity.window.decorView.rootView,
                        Gravity.CENTER,
                        0,
                        0
                    )
                    dialogView.startAnimation(AnimationUtils.loadAnimation(managerActivity, R.anim.menu_enter))
                }
            }
        }
    }

    // Callback from DnsLatencyChecker - one server at a time
    override fun onLatencyResult(serverIp: String, latency: Float) {
        // Find provider name and update it
        val providerName = getProviderNameFromIP(serverIp)
        if (providerName != "--") {
            // Keep the best result for this provider
            val existingLatency = serverLatencyResults[providerName]
            serverLatencyResults[providerName] =
                if (existingLatency == null) latency else minOf(existingLatency, latency)

            // Update the server list UI
            lifecycleScope.launch(Dispatchers.Main) {
                updateProviderLatency(providerName, serverLatencyResults[providerName])
            }
        }
    }

    // Callback when all DNS server checks are complete
    override fun onLatencyCheckComplete(allResults: List<Pair<String, Float?>>) {
        // Rebuilds the list first and then sets bestDnsServer from the full result map, both on
        // the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            // Now reorganize the entire list based on results
            reorganizeServerList()
            bestDnsServer = findBestAvailableServer()
        }
    }

    fun updateServerList(results: List<Pair<String, Float>>) {
        // Best latency per provider across all of its IPs
        val providerResults = dnsProviderIPs.mapNotNull { (providerName, ips) ->
            val providerLatencies = results.filter { ips.contains(it.first) }
            if (providerLatencies.isNotEmpty()) providerName to providerLatencies.minOf { it.second } else null
        }

        serverListLayout.removeAllViews()

        headerView = TextView(this).apply {
            // Literal header texts, where reorganizeServerList uses string resources.
            text = if (isSmartModeEnabled) "Live Speed Ranking" else "Servers"
            gravity = Gravity.CENTER
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(8, 8, 8, 8)
        }
        serverListLayout.addView(headerView)

        if (isSmartModeEnabled) {
            for (result in providerResults
                .filter { it.first !in blockedServers }
                .sortedWith(compareBy { it.second })) {
                addServerToList(result.first, result.second)
            }

            if (blockedServers.isNotEmpty()) {
                val blockedHeader = TextView(this).apply {
                    text = getString(R.string.blocked_header)
                    gravity = Gravity.CENTER
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(8, 16, 8, 8)
                }
                serverListLayout.addView(blockedHeader)

                for (result in providerResults
                    .filter { it.first in blockedServers }
                    .sortedWith(compareBy { it.second })) {
                    addServerToList(result.first, result.second)
                }
            }
        } else {
            // Favorites first, in their original order
            for (favName in favoritedServers) {
                val result = providerResults.find { it.first == favName }
                if (result != null && favName !in blockedServers) {
                    addServerToList(result.first, result.second)
                }
            }

            for (result in providerResults
                .filter { it.first !in favoritedServers && it.first !in blockedServers }
                .sortedWith(compareBy { it.second })) {
                addServerToList(result.first, result.second)
            }

            if (blockedServers.isNotEmpty()) {
                val blockedHeader = TextView(this).apply {
                    text = getString(R.string.blocked_header)
                    gravity = Gravity.CENTER
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(8, 16, 8, 8)
                }
                serverListLayout.addView(blockedHeader)

                for (result in providerResults
                    .filter { it.first in blockedServers }
                    .sortedWith(compareBy { it.second })) {
                    addServerToList(result.first, result.second)
                }
            }
        }

        if (isSmartModeEnabled) {
            updateUiForSmartMode()
        } else {
            updateUiForManualMode()
        }

        // Re-highlight selected server if needed
        if (!isSmartModeEnabled && selectedServer != null) {
            // Finds the row of the selected provider and highlights it, stopping at the first
            // match.
            val providerName = getProviderNameFromIP(selectedServer!!)

            for (i in 0 until serverListLayout.childCount) {
                val child = serverListLayout.getChildAt(i)
                if (child is LinearLayout) {
                    val textView = child.getChildAt(0) as? TextView
                    if (textView != null && textView.text.toString().contains(providerName)) {
                        highlightSelectedServer(child)
                        return
                    }
                }
            }
        }
    }

    /**
     * Reduces per-IP results to the lowest value per provider, replaces serverLatencyResults with
     * them so findBestAvailableServer uses only these, and then rebuilds the list.
     */
    fun updateServerListFromResults(results: List<Pair<String, Float>>) {
        // Best latency per provider across all of its IPs
        val providerResults = dnsProviderIPs.mapNotNull { (providerName, ips) ->
            val providerLatencies = results.filter { ips.contains(it.first) }
            if (providerLatencies.isNotEmpty()) providerName to providerLatencies.minOf { it.second } else null
        }

        serverLatencyResults.clear()
        for ((providerName, latency) in providerResults) {
            serverLatencyResults[providerName] = latency
        }
        reorganizeServerList()
    }

    // Toggle the VPN on or off
    private fun onToggleButtonClick(v: View) {
        if (v is MaterialButton) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.button_click)
            v.startAnimation(animation)
        }
        if (!isVpnActive) {
            // prepare returns an intent only when the user still has to grant VPN consent; null
            // means consent is already in place.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                vpnPermissionLauncher.launch(intent)
            } else {
                startVpnService()
            }
        } else {
            stopVpnService()
        }

    }

    // Save instance state
    override fun onSaveInstanceState(outState: Bundle) {
        // Keys must match the ones read in onCreate.
        super.onSaveInstanceState(outState)
        outState.putBoolean("isVpnActive", isVpnActive)
        outState.putString("currentDnsIp", currentDnsIp)
        outState.putString("currentDnsName", currentDnsName)
        outState.putBoolean("isSmartModeEnabled", isSmartModeEnabled)
        outState.putString("selectedServer", selectedServer)
        outState.putFloat("displayedLatency", displayedLatency)
        outState.putStringArrayList("favoritedServers", ArrayList(favoritedServers))
        outState.putStringArrayList("blockedServers", ArrayList(blockedServers))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends both coroutines at once; lifecycleScope would also cancel them on destroy.
        stopLatencyMonitoring()
        stopAutoReconnect()
    }

    /**
     * Stores the flag before refreshing so every check inside the refresh sees the new state.
     */
    override fun onPremiumStatusChanged(hasPremiumFeatures: Boolean) {
        this.hasPremiumFeatures = hasPremiumFeatures
        refreshPremiumUI()

        // Show a confirmation that premium features are active
        if (hasPremiumFeatures) {
            Toast.makeText(
                this,
                "Premium features activated! Enjoy your SampleApp Plus experience.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Rebuilds the rows so lock icons match the new state, and restarts monitoring so it switches
     * between the single reading and the one second loop.
     */
    private fun refreshPremiumUI() {
        // Update the UI to show premium features
        reorganizeServerList()

        // If we're connected, restart latency monitoring
        if (isVpnActive) {
            stopLatencyMonitoring()
            startLatencyMonitoring()
        }

        // Update UI based on current mode
        if (isSmartModeEnabled) {
            updateUiForSmartMode()
        } else {
            updateUiForManualMode()
        }

        // Make sure smart mode switch is usable
        smartModeSwitch.isEnabled = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Force layout update for the server list
        serverListLayout.requestLayout()

        // Restart monitoring if needed
        if (isVpnActive) {
            // Starts monitoring again only when no job is running; for free users no job is
            // stored, so each call takes one new reading.
            if (latencyMonitorJob == null || !latencyMonitorJob!!.isActive) {
                startLatencyMonitoring()
            }
        }
    }
}
