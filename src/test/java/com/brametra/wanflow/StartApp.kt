package com.brametra.wanflow

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.brametra.wanflow.ui.Flow
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (.ci/start): Robolectric, the app's host here, starts the API
 * stand-in on this machine, points the app at it by its settings, launches LauncherActivity and
 * shows what a user would see: the visible texts are printed and a screenshot is written to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private lateinit var api: ApiServer

        @BeforeClass @JvmStatic fun host() { api = Flow.api() }

        @AfterClass @JvmStatic fun stop() = api.stop()
    }

    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The launcher either shows its first-run sheet or hands over to the next screen.
        val next = shadowOf(launcher).nextStartedActivity
        val activity: Activity = next?.let {
            Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
        } ?: launcher
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== ${activity.javaClass.simpleName}${if (dialog != null) " with a sheet" else ""} ==")
        texts(activity.window.decorView).plus(dialog?.let { texts(it.window!!.decorView) } ?: emptyList())
            .forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png (${bitmap.width}x${bitmap.height})")
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
