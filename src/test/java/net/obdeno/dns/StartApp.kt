package net.obdeno.dns

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would, with Robolectric as the Android host and the loopback DNS
 * responder answering the probes: mvn -B test -Dtest=StartApp. Prints the screen's text and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun run() {
        val activity = start().get()
        // First start: the battery optimisation prompt opens; answer Later as a user would
        latestPopup()?.contentView?.findViewById<TextView>(R.id.laterButton)?.performClick()
        idleUntil { activity.pendingLatencyChecks.isEmpty() }
        idle()
        println("Status: " + activity.findViewById<TextView>(R.id.statusText).text)
        println(activity.latencyText.text)
        val list = activity.findViewById<LinearLayout>(R.id.serverListLayout)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(if (row is LinearLayout) "  " + (row.getChildAt(0) as TextView).text else (row as TextView).text)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}
