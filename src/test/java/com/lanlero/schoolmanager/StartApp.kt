package com.lanlero.schoolmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way its host does (README: "Start the app"): Robolectric creates StaffApp and
 * StaffActivity from the manifest, against the school server at R.string.server_url. Prints the
 * first screen's texts, writes a picture of it to target/first-screen.png, then presses Back.
 * Run only when named: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(StaffActivity::class.java).setup().get()
        val screen = activity.window.decorView
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(screen).filter { it.isNotBlank() }.forEach { println("| $it") }
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/first-screen.png")
        activity.onBackPressedDispatcher.onBackPressed()
        println("Back pressed: the activity is ${if (activity.isFinishing) "closing" else "still open"}")
    }
}
