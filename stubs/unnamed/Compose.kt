// Plain stand-in for the Compose renderer that FocusSettingsSheet calls: the Composer, Modifier,
// ColorScheme, Arrangement, MeasurePolicy and Alignment, and the Material and layout composables.
// The renderer is not rebuilt: each pass builds plain Android views (a column or row is a
// LinearLayout, a text a TextView, a chip or button a Button, the text field an EditText, the card
// a framed container), and a click or an edit runs its callback and composes the sheet again.
// Masked-default arguments take their real defaults.
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** The composer: remembers slots and change checks across passes and builds the views of a pass. */
class Composer(private val context: Context) {
    /** Every pass builds its views anew, so nodes are always inserted. */
    @JvmField
    var inserting = true
    private val slots = ArrayList<Any?>()
    private var slot = 0
    private val checks = ArrayList<Any?>()
    private var check = 0
    private val parents = ArrayList<ViewGroup>()
    private val effects = ArrayList<ActionCallback>()
    private var recompose: () -> Unit = {}

    /** The text fields of the last pass, in order: the focused one keeps its focus and cursor. */
    internal val fields = ArrayList<EditText>()

    /** Builds the views of [content] into [root]; a click or an edit runs [content] again. */
    fun compose(root: ViewGroup, content: (Composer) -> Unit) {
        recompose = { compose(root, content) }
        val focused = root.findFocus()
        val cursor = (focused as? EditText)?.selectionEnd ?: 0
        val focusedField = fields.indexOf(focused)
        fields.clear()
        root.removeAllViews()
        parents.clear()
        parents += root
        slot = 0
        check = 0
        effects.clear()
        content(this)
        fields.getOrNull(focusedField)?.apply {
            requestFocus()
            setSelection(minOf(cursor, length()))
        }
        effects.forEach { it.invoke() }
    }

    fun shouldExecute(flags: Int, changed: Boolean) = changed || flags and 1 != 0

    /**
     * Does nothing here, while Compose's skipToGroupEnd moves the composer past the rest of the
     * current group.
     */
    fun skipToGroupEnd() {}

    fun applier() = ComposeApplier

    fun startNode() {}

    fun createNode(factory: ComposeNodeFactory) {
        val node = factory.create(context)
        add(node, null)
        node.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        parents += node
    }

    fun useNode() {}

    fun end(isNode: Boolean) {
        if (isNode) parents.removeAt(parents.lastIndex)
    }

    fun startReplaceGroup(key: Int) {}

    fun rememberedValue(): Any? {
        if (slot == slots.size) slots += RememberSlots.EMPTY
        return slots[slot++]
    }

    fun updateRememberedValue(value: Any?) {
        slots[slot - 1] = value
    }

    fun consume(key: LocalKey): Any = key.value

    fun changed(value: Any?): Boolean {
        val changed = check == checks.size || checks[check] != value
        if (check == checks.size) checks += value else checks[check] = value
        check++
        return changed
    }

    fun changed(value: Int) = changed(value as Any?)

    fun changed(value: Boolean) = changed(value as Any?)

    internal val currentNode get() = parents.last()

    internal fun dp(value: Float) = (value * context.resources.displayMetrics.density).toInt()

    internal fun add(view: View, modifier: Modifier?) {
        val parent = currentNode
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val spacing = (parent.tag as? Float) ?: 0f
        if (parent.childCount > 0 && parent is LinearLayout) {
            if (parent.orientation == LinearLayout.VERTICAL) params.topMargin = dp(spacing) else params.leftMargin = dp(spacing)
        }
        parent.addView(view, params)
        modifier?.applyTo(view, this)
    }

    internal fun onEvent(action: () -> Unit) {
        action()
        recompose()
    }

    internal fun afterPass(effect: ActionCallback) {
        effects += effect
    }

    /** Emits what [block] emits into [node]. */
    internal fun within(node: ViewGroup, block: ComposableBlock) {
        parents += node
        block.invoke(this)
        parents.removeAt(parents.lastIndex)
    }

    /** The texts that [block] emits, joined. */
    internal fun textOf(block: ComposableBlock): String {
        val holder = LinearLayout(context)
        within(holder, block)
        return (0 until holder.childCount).mapNotNull { (holder.getChildAt(it) as? TextView)?.text }.joinToString(" ")
    }

    internal fun viewContext() = context
}

object ComposeColumn

class HorizontalAlignment

class VerticalAlignment

object Alignment {
    @JvmField
    val TOP = VerticalAlignment()

    @JvmField
    val CENTER_VERTICALLY = VerticalAlignment()

    @JvmField
    val START = HorizontalAlignment()
}

object ComposeApplier

class ComposeNodeUpdater(internal val update: (Composer, Any?) -> Unit) {
    companion object {
        @JvmField
        val DEFAULT = ComposeNodeUpdater { _, _ -> }
    }
}

class FocusSettingsContext

object ComposeUtils {
    @JvmStatic
    fun rememberContext(composer: Composer) = FocusSettingsContext()

    @JvmStatic
    fun applyContext(modifier: Modifier, context: FocusSettingsContext) = modifier

    /**
     * Always 0 here, whereas Compose's currentCompositeKeyHash gives a hash of the call's position
     * in the composition.
     */
    @JvmStatic
    fun compositeKeyHash(composer: Composer) = 0
}

/** A modifier: padding, fill width, weight and height, applied to the view it ends on. */
open class Modifier(internal val parts: List<Pair<String, Float>>) {
    fun withPart(kind: String, value: Float) = Modifier(parts + (kind to value))

    internal fun applyTo(view: View, composer: Composer) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        for ((kind, value) in parts) {
            when (kind) {
                "padding" -> view.setPadding(composer.dp(value), view.paddingTop, composer.dp(value), view.paddingBottom)
                "paddingVertical" -> view.setPadding(view.paddingLeft, composer.dp(value), view.paddingRight, composer.dp(value))
                "fillWidth" -> params.width = ViewGroup.LayoutParams.MATCH_PARENT
                "weight" -> {
                    params.width = 0
                    params.weight = value
                }
                "height" -> params.height = composer.dp(value)
            }
        }
        view.layoutParams = params
    }
}

object FocusLayoutModifier : Modifier(emptyList())

open class Arrangement(internal val spacing: Float)

class SpacedAligned(space: Float, rtlMirror: Boolean, alignment: ComposeNodeUpdater) : Arrangement(space)

object RowArrangements {
    @JvmField
    val SPACE_BETWEEN = Arrangement(0f)
}

open class MeasurePolicy(internal val vertical: Boolean, internal val arrangement: Arrangement)

class RowColumnPolicy(arrangement: Arrangement) : MeasurePolicy(false, arrangement)

object LayoutMeasure {
    @JvmStatic
    fun columnMeasurePolicy(arrangement: SpacedAligned, alignment: HorizontalAlignment, composer: Composer, changed: Int) = MeasurePolicy(true, arrangement)
}

object RowColumnFactory {
    @JvmStatic
    fun rowMeasurePolicy(arrangement: Arrangement, alignment: VerticalAlignment, composer: Composer, changed: Int) = RowColumnPolicy(arrangement)
}

object ComposeLayoutNode {
    @JvmStatic
    fun materialize(composer: Composer, modifier: Modifier) = modifier
}

class ComposeNodeFactory {
    internal fun create(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
}

object FocusNodeFactories {
    @JvmField
    val CONSTRUCTOR = ComposeNodeFactory()

    @JvmField
    val SET_MEASURE_POLICY = ComposeNodeUpdater { composer, policy ->
        policy as MeasurePolicy
        val node = composer.currentNode as LinearLayout
        node.orientation = if (policy.vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        node.tag = policy.arrangement.spacing
    }

    @JvmField
    val SET_APPLIER = ComposeNodeUpdater { _, _ -> }

    @JvmField
    val SET_KEY_HASH = ComposeNodeUpdater { _, _ -> }

    @JvmField
    val SET_MODIFIER = ComposeNodeUpdater { composer, modifier -> (modifier as Modifier).applyTo(composer.currentNode, composer) }
}

object ComposeNodeSetter {
    @JvmStatic
    fun set(composer: Composer, updater: ComposeNodeUpdater, value: Any?) = updater.update(composer, value)

    /** An ARGB colour packed the way Compose packs an sRGB Color. */
    @JvmStatic
    fun toColor(argb: Int): Long = argb.toLong() shl 32
}

internal fun Long.toArgb(): Int = (this ushr 32).toInt()

object ComposeChangeCheck {
    @JvmStatic
    fun matches(stored: Any?, hash: Int) = stored == hash
}

object ComposeSkipCheck {
    @JvmStatic
    fun updateKeyHash(hash: Int, composer: Composer, value: Int, updater: ComposeNodeUpdater) = updater.update(composer, value)

    @JvmStatic
    fun endNodeAndSpacing(composer: Composer, isNode: Boolean, space: Float, rtlMirror: Boolean, alignment: ComposeNodeUpdater): SpacedAligned {
        composer.end(isNode)
        return SpacedAligned(space, rtlMirror, alignment)
    }
}

class EmptyMarker

object RememberSlots {
    @JvmField
    val EMPTY = EmptyMarker()
}

class LocalKey(internal val value: Any)

class FocusTextStyle(internal val sizeSp: Float)

class ThemeValues(@JvmField val titleStyle: FocusTextStyle, @JvmField val labelStyle: FocusTextStyle, @JvmField val bodyStyle: FocusTextStyle)

/** The colour scheme: primary, the text of labels, and the outline of unselected controls. */
class ColorScheme(@JvmField val primary: Long, @JvmField val onSurfaceVariant: Long, @JvmField val outlineVariant: Long)

object ThemeKey {
    @JvmField
    val CURRENT = LocalKey(ThemeValues(FocusTextStyle(20f), FocusTextStyle(14f), FocusTextStyle(13f)))
}

object ColorSchemeKey {
    @JvmField
    val CURRENT = LocalKey(ColorScheme(ComposeNodeSetter.toColor(0xFF3F51B5.toInt()), ComposeNodeSetter.toColor(0xFF49454F.toInt()), ComposeNodeSetter.toColor(0xFFCAC4D0.toInt())))
}

class FontWeight private constructor() {
    companion object {
        /** The bold weight of titles. */
        @JvmField
        val BOLD = FontWeight()
    }
}

object FocusTextBlock {
    @JvmStatic
    fun text(
        text: String, modifier: Modifier?, color: Long, fontSize: Long, fontWeight: FontWeight?, letterSpacing: Long,
        decoration: Any?, align: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int,
        style: FocusTextStyle, composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) {
        val view = TextView(composer.viewContext())
        view.text = text
        view.textSize = style.sizeSp
        view.setTextColor(if (color != 0L) color.toArgb() else Color.BLACK)
        if (fontWeight != null) view.setTypeface(view.typeface, Typeface.BOLD)
        composer.add(view, modifier)
    }
}

/** Runs its action after each composition pass. */
object SideEffects {
    @JvmStatic
    fun launch(effect: ActionCallback, composer: Composer, changed: Int) = composer.afterPass(effect)
}

/** A composable body: a Function2 of composer and flags, or a Function3 that takes a scope first. */
class ComposableBlock(private val body: Any) {
    @Suppress("UNCHECKED_CAST")
    internal fun invoke(composer: Composer) {
        when (body) {
            is Function3<*, *, *, *> -> (body as Function3<Any?, Composer, Int, Any?>).invoke(null, composer, 0)
            else -> (body as Function2<Composer, Int, Any?>).invoke(composer, 0)
        }
    }
}

object ComposableLambdaFactory {
    @JvmStatic
    fun create(key: Int, body: Any, composer: Composer) = ComposableBlock(body)
}

/** A flow row: a horizontal row of the content's items. */
object FlowRow {
    /**
     * Puts every item in one horizontal LinearLayout that never wraps, and ignores maxItems,
     * maxLines, overflow and the vertical arrangement; Compose's FlowRow moves items that do not
     * fit onto further lines.
     */
    @JvmStatic
    fun show(modifier: Modifier?, horizontal: SpacedAligned, vertical: SpacedAligned, maxItems: Int, maxLines: Int, overflow: Any?, content: ComposableBlock, composer: Composer, changed: Int, defaults: Int) {
        val row = LinearLayout(composer.viewContext())
        row.tag = horizontal.spacing
        composer.add(row, modifier)
        composer.within(row, content)
    }
}

object RowWeights {
    /**
     * The fill argument is ignored: the view always gets width 0 plus the weight, as Compose's
     * weight does with fill true, while fill false there lets the element take less than its
     * share.
     */
    fun weight(modifier: Modifier, weight: Float, fill: Boolean) = modifier.withPart("weight", weight)
}

class ColorBox(@JvmField val value: Long)

class BorderSpec(internal val width: Float, internal val color: Long)

object BorderFactory {
    @JvmStatic
    fun stroke(width: Float, color: Long) = BorderSpec(width, color)
}

private fun outline(composer: Composer, border: BorderSpec, fill: Int) =
    GradientDrawable().apply {
        setColor(fill)
        cornerRadius = composer.dp(8f).toFloat()
        setStroke(composer.dp(border.width), border.color.toArgb())
    }

object FocusChip {
    /** A chip; it shows as selected when its border is not the scheme's unselected outline. */
    @JvmStatic
    fun show(
        onClick: ActionCallback, label: ComposableBlock, modifier: Modifier?, enabled: Boolean, leadingIcon: Any?, trailingIcon: Any?,
        shape: Any?, colors: Any?, border: BorderSpec, composer: Composer, changed: Int, defaults: Int,
    ) {
        val button = Button(composer.viewContext())
        button.text = composer.textOf(label)
        button.isAllCaps = false
        button.minWidth = 0
        button.minimumWidth = 0
        button.setPadding(composer.dp(4f), 0, composer.dp(4f), 0)
        button.isEnabled = defaults and 8 != 0 || enabled
        button.isSelected = border.color != (ColorSchemeKey.CURRENT.value as ColorScheme).outlineVariant
        button.background = outline(composer, border, if (button.isEnabled) Color.WHITE else Color.LTGRAY)
        button.setTextColor(if (button.isEnabled) Color.BLACK else Color.DKGRAY)
        // A disabled control takes no clicks.
        if (button.isEnabled) button.setOnClickListener { composer.onEvent { onClick.invoke() } }
        composer.add(button, if (defaults and 4 != 0) null else modifier)
    }
}

class InputOptions(internal val keyboardType: Int, internal val defaults: Int)

object FocusTextField {
    @JvmStatic
    fun show(
        value: String, onValueChange: RestCallback, modifier: Modifier, enabled: Boolean, readOnly: Any?, label: ComposableBlock,
        placeholder: Any?, leadingIcon: Any?, trailingIcon: Any?, supportingText: ComposableBlock, isError: Boolean,
        transformation: Any?, options: InputOptions, actions: Any?, singleLine: Boolean, maxLines: Int, minLines: Int,
        interactionSource: Any?, shape: Any?, composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) {
        val field = EditText(composer.viewContext())
        field.setText(value)
        field.hint = composer.textOf(label)
        field.isEnabled = defaults and 8 != 0 || enabled
        field.isSingleLine = singleLine
        if (options.keyboardType == 3) field.inputType = InputType.TYPE_CLASS_NUMBER
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                composer.onEvent { onValueChange.invoke(s.toString()) }
            }
        })
        composer.add(field, modifier)
        composer.fields += field
        supportingText.invoke(composer)
    }
}

object Spacers {
    @JvmStatic
    fun add(composer: Composer, modifier: Modifier) = composer.add(View(composer.viewContext()), modifier)
}

class CornerShape(internal val radius: Float)

object Shapes {
    @JvmStatic
    fun rounded(radius: Float) = CornerShape(radius)
}

enum class ButtonStyle { Primary }

object FocusComponents {
    /** A framed container whose background is the primary colour at [alpha]. */
    @JvmStatic
    fun card(modifier: Modifier?, shape: CornerShape, color: Long, alpha: Float, elevation: Float, border: Float, content: ComposableBlock, composer: Composer, changed: Int, defaults: Int) {
        val card = FrameLayout(composer.viewContext())
        val primary = (ColorSchemeKey.CURRENT.value as ColorScheme).primary.toArgb()
        card.background = GradientDrawable().apply {
            cornerRadius = composer.dp(shape.radius).toFloat()
            setColor(Color.argb((alpha * 255).toInt(), Color.red(primary), Color.green(primary), Color.blue(primary)))
        }
        card.setPadding(composer.dp(12f), composer.dp(12f), composer.dp(12f), composer.dp(12f))
        composer.add(card, FocusLayoutModifier.withPart("fillWidth", 1f))
        val inner = ComposeNodeFactory().create(composer.viewContext())
        card.addView(inner)
        composer.within(inner, content)
    }

    /** A full-colour button; disabled it turns grey. */
    @JvmStatic
    fun button(text: String, onClick: ActionCallback, modifier: Modifier?, enabled: Boolean, loading: Boolean, style: ButtonStyle, icon: Any?, composer: Composer, changed: Int, defaults: Int) {
        val button = Button(composer.viewContext())
        button.text = text
        button.isAllCaps = false
        button.isEnabled = enabled
        button.setTextColor(Color.WHITE)
        button.background = GradientDrawable().apply {
            cornerRadius = composer.dp(20f).toFloat()
            setColor(if (enabled) (ColorSchemeKey.CURRENT.value as ColorScheme).primary.toArgb() else Color.GRAY)
        }
        // A disabled control takes no clicks.
        if (button.isEnabled) button.setOnClickListener { composer.onEvent { onClick.invoke() } }
        composer.add(button, modifier)
    }
}

object WhenErrors {
    /** Returns, as the sheet's comment says; the sheet then gives null. */
    @JvmStatic
    fun noBranch() {}
}
