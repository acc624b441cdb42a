package app.dns.reconnect

import java.io.Serializable

/**
 * The plan chosen in the premium dialog, set by the plan containers and read by Continue
 */
class PlanSelection(var planId: String) : Serializable
