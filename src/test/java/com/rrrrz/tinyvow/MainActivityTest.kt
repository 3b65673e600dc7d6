/*
 * Renders the activity under Robolectric's native graphics on a fixed w411dp by h960dp screen, so
 * drawing the decor view yields real pixels at a stable size. Only the content view's attachment
 * is asserted; the printed tree and the image are output for inspection.
 */
package com.rrrrz.tinyvow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the program: launches MainActivity, prints the views it shows and saves a PNG of them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h960dp")
class MainActivityTest {
    @Test
    fun startsAndShowsItsContent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.content.isAttachedToWindow)
        val root = activity.window.decorView.rootView
        printViews(activity.content, 0)
        // runCatching swallows any failure of drawing or writing the file, so it never fails the
        // test.
        runCatching {
            // createBitmap rejects a zero width or height, hence the floor of 1.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun printViews(view: View, depth: Int) {
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // Indents two spaces per depth level, and TextViews add their quoted text.
        println("  ".repeat(depth) + view.javaClass.simpleName + text + " enabled=${view.isEnabled} selected=${view.isSelected}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }
}
