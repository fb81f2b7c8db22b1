package com.miberel.siaptpa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The app's start on its host, Robolectric (not part of the normal test run):
 * mvn -q test -Dtest=StartApp [-Dapi.data=<data file>] [-Dapi.port=<port>]
 * starts the backend stand-in on the data file, launches MainActivity as Android does, prints the
 * app's log and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val dataFile = File(System.getProperty("api.data") ?: "stubs/backend/sample/data.json")
        val backend = startBackend(dataFile, Integer.getInteger("api.port", 0))
        println("backend: ${backend.url} on ${dataFile.absolutePath}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(15) { activity.tabs.tabCount > 0 || activity.tv_problem.visibility == View.VISIBLE }
        // time for the update and promote answers and the promote image
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        println("tabs: ${activity.categoryList}; dialogs: ${activity.supportFragmentManager.fragments.mapNotNull { it.tag }}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
        backend.stop()
    }
}
