/*
 * Builds the launcher page under Robolectric, waits until it starts the next activity, then builds
 * the main screen from that very intent and waits for the node list. It prints every shown text
 * and the node names, and saves a PNG of the main window. Waiting and the backend come from
 * BackendTest.
 */
package com.melnovio.meow.netproxy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.melnovio.meow.netproxy.ui.MeowActivity
import com.melnovio.meow.netproxy.ui.MeowStartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the app from its launcher activity, with
 * the stand-in backend, through the splash to the main screen, whose texts it prints.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun : BackendTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MeowStartActivity::class.java).setup()
        // The splash starts the next page only after its own config wait, so this wait gets its
        // own limit of 15.
        waitFor(15) { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent that the peek above only looked at.
        val intent = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(MeowActivity::class.java, intent).setup().get()
        waitFor { MeowData.nodesInfoList.isNotEmpty() }
        println("Screen: ${main.javaClass.name}")
        // Walks the view tree depth first and skips whole hidden branches, so only texts on screen
        // are printed.
        fun texts(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
        }
        texts(main.window.decorView)
        println("Nodes from the backend: ${MeowData.nodesInfoList.joinToString { it.enNodeName }}")
        val root = main.window.decorView
        // setup() already measured and laid out the window, so the decor view's size gives the
        // bitmap size; native graphics mode makes the drawing real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file lands under the test's working directory.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/main-screen.png")
    }
}
