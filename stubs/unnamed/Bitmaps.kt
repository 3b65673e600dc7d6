// Stand-ins for Compose's ImageBitmap over an Android Bitmap (asImageBitmap) and core-ktx's
// Drawable.toBitmap.
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

class BitmapImage(@JvmField val bitmap: Bitmap)

object BitmapUtils {
    /** Draws [drawable] into a new bitmap of [width] by [height]; a null [config] means ARGB_8888. */
    @JvmStatic
    fun toBitmap(drawable: Drawable, width: Int, height: Int, config: Bitmap.Config?): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
        val bounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = bounds
        return bitmap
    }
}
