// Stand-ins for Compose foundation-layout's padding (a.n), fillMaxWidth (c.f) and height (c.h)
// modifiers under their obfuscated class names; part of the renderer stand-in in unnamed/Compose.kt.
package androidx.compose.foundation.layout

import unnamed.vp2

object a {
    @JvmStatic
    fun n(modifier: vp2, horizontal: Float, vertical: Float): vp2 = modifier.withPart("padding", horizontal).withPart("paddingVertical", vertical)
}

object c {
    @JvmStatic
    fun f(modifier: vp2, fraction: Float): vp2 = modifier.withPart("fillWidth", fraction)

    @JvmStatic
    fun h(modifier: vp2, height: Float): vp2 = modifier.withPart("height", height)
}
