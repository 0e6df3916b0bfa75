package com.alvolor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import java.io.File
import java.io.FileOutputStream

object Shots {
    val outDir: File get() = File(System.getProperty("app.outDir") ?: "target").also { it.mkdirs() }

    fun save(bitmap: Bitmap, name: String): File {
        val f = File(outDir, name)
        FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $f (${bitmap.width}x${bitmap.height})")
        return f
    }

    /** software-draws a view (e.g. an activity's decorView) into a bitmap; works under @GraphicsMode(NATIVE) */
    fun draw(view: View, background: Int = Color.TRANSPARENT): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(background)
            view.draw(Canvas(it))
        }

    /**
     * Screenshot of a Compose root (rule.onRoot(), or one of rule.onAllNodes(isRoot()) for a dialog/popup):
     * draws the root's AndroidComposeView. Used instead of captureToImage(), which under Robolectric 4.18.1/SDK 35
     * waits for a frame-commit callback of the hardware-accelerated window that never comes (ComposeTimeoutException).
     */
    fun root(node: SemanticsNodeInteraction, name: String): File {
        val view = (node.fetchSemanticsNode().root as ViewRootForTest).view
        return save(draw(view.rootView, Color.WHITE), name)
    }
}
