// Stand-ins for Compose foundation-layout's padding, fillMaxWidth and height modifiers; part of the
// renderer stand-in in unnamed/Compose.kt.
package androidx.compose.foundation.layout

import unnamed.Modifier

object PaddingKt {
    @JvmStatic
    fun padding(modifier: Modifier, horizontal: Float, vertical: Float): Modifier = modifier.withPart("padding", horizontal).withPart("paddingVertical", vertical)
}

object SizeKt {
    @JvmStatic
    fun fillMaxWidth(modifier: Modifier, fraction: Float): Modifier = modifier.withPart("fillWidth", fraction)

    @JvmStatic
    fun height(modifier: Modifier, height: Float): Modifier = modifier.withPart("height", height)
}
