/*
 * Holds the pieces of a focus-session start sheet: small holders over Compose snapshot state,
 * callback objects that write to them when a chip, field or button is used, label blocks that draw
 * text, and a category picker. Presets and the typed field both write the interval and the field's
 * text, so the two stay in step. The picker reuses DurationAction for the same writes and then
 * sets the mode. StartAction hands the limit, the category and the mode to its callback, and only
 * then raises the completed flag. Every visible text is looked up by key in StringResources and
 * formatted there.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FocusSession(@JvmField val name: String, @JvmField val color: Int)

/**
 * Read-only view of a value. TextInputChange casts it back to MutableFocusState, so handing it any
 * other implementation fails with a ClassCastException.
 */
interface ValueState {
    val value: Any?
}

/**
 * The value lives in mutableStateOf, so a composition that reads it is recomposed after a write.
 * It is typed Any?, so readers cast it or compare it with ==.
 */
class MutableFocusState(initial: Any?) : ValueState {
    override var value by mutableStateOf(initial)
}

/**
 * mutableIntStateOf keeps a plain int without boxing; 0 is the value durationText shows as no
 * limit.
 */
class IntervalState(initial: Int) {
    var intValue by mutableIntStateOf(initial)
}

/**
 * Being fun interfaces, these accept lambdas, as DurationPicker does when it builds each chip's
 * click.
 */
fun interface ActionCallback {
    fun invoke()
}

fun interface RestCallback {
    fun invoke(value: Any?)
}

fun interface FocusActionCallback {
    fun invoke(first: Any?, second: Any?, third: Any?): Any?
}

/** Sets [state] to true; the sheet runs it after every pass. */
class StateAction(private val state: MutableFocusState, @Suppress("UNUSED_PARAMETER") tag: Int) : ActionCallback {
    override fun invoke() {
        state.value = true
    }
}

/** A preset: sets the interval and the custom field's text; 0 leaves the field empty. */
class DurationAction(
    private val minutes: Int,
    private val intervalState: IntervalState,
    private val textState: MutableFocusState,
    @Suppress("UNUSED_PARAMETER") tag: Int,
) : ActionCallback {
    override fun invoke() {
        intervalState.intValue = minutes
        // The empty text for 0 matches what TextInputChange reads back, because an empty field
        // gives 0. So 45 round-trips as "45", and no limit round-trips as an empty field.
        textState.value = if (minutes == 0) "" else minutes.toString()
    }
}

/** Keeps the typed digits and sets the interval from them; no number is 0. */
class TextInputChange(@Suppress("UNUSED_PARAMETER") tag: Int, private val textState: ValueState, private val intervalState: IntervalState) :
    RestCallback {
    override fun invoke(value: Any?) {
        // Only digits survive: "1a5" becomes "15" and "abc" becomes empty.
        val digits = value.toString().filter(Char::isDigit)
        (textState as MutableFocusState).value = digits
        // toIntOrNull returns null both for an empty string and for digits beyond Int range, such
        // as 99999999999. Both give interval 0, while the field keeps the digits.
        intervalState.intValue = digits.toIntOrNull() ?: 0
    }
}

/** The off chip ends the reminder; the others start it with their minutes. */
class RestReminderAction(
    private val off: Boolean,
    private val onRestStart: RestCallback,
    private val onRestEnd: RestCallback,
    private val minutes: Int,
) : ActionCallback {
    override fun invoke() {
        // Both branches pass minutes, so the end callback also receives the off chip's minutes.
        if (off) onRestEnd.invoke(minutes) else onRestStart.invoke(minutes)
    }
}

class ModeSelectAction(@Suppress("UNUSED_PARAMETER") tag: Int, private val mode: FocusMode, private val modeState: MutableFocusState) : ActionCallback {
    /**
     * Writes the mode as given, with no check against strictAllowed. DurationPicker, by contrast,
     * falls back to NORMAL.
     */
    override fun invoke() {
        modeState.value = mode
    }
}

/** Calls onStartClick with the limit, the category and the mode, then marks the sheet completed. */
class StartAction(
    private val startLimit: Int?,
    private val durationState: MutableFocusState,
    private val onStartClick: FocusActionCallback,
    private val modeState: MutableFocusState,
    private val onCompleted: MutableFocusState,
    @Suppress("UNUSED_PARAMETER") tag: Int,
) : ActionCallback {
    override fun invoke() {
        // startLimit may be null and is passed as it is; the category comes from durationState. If
        // onStartClick throws, the next line is not reached and the completed flag keeps its
        // value.
        onStartClick.invoke(startLimit, durationState.value, modeState.value)
        onCompleted.value = true
    }
}

/**
 * Draws one text in the label style of the theme provided under ThemeKey.CURRENT, and the cast
 * fails if another type is provided there. All other arguments are fixed.
 */
internal fun label(text: String, composer: Composer) =
    FocusTextBlock.text(text, null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, (composer.consume(ThemeKey.CURRENT) as ThemeValues).labelStyle, composer, 0, 0, 65530)

/**
 * For 45 this gives "45 min" through the "%d min" entry.
 */
private fun minutesText(minutes: Int) = StringResources.get("offline_focus_minutes_format", minutes)

/** A duration's text: its minutes, or no limit for 0. */
fun durationText(minutes: Int) = if (minutes == 0) StringResources.get("offline_focus_no_limit") else minutesText(minutes)

/**
 * The key is built from the enum name, so STRICT reads "offline_focus_mode_strict" and shows
 * "Strict". A FocusMode without a matching key makes get throw.
 */
fun modeText(mode: FocusMode) = StringResources.get("offline_focus_mode_" + mode.name.lowercase())

/**
 * Each label class is a (Composer, Int) -> Unit, so it can be passed as a chip's content; the
 * changed flags are not read.
 */
class DurationLabel(private val minutes: Int, @Suppress("UNUSED_PARAMETER") tag: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = label(durationText(minutes), composer)
}

/**
 * The off chip shows the off text and ignores its minutes.
 */
class RestReminderLabel(private val minutes: Int, @Suppress("UNUSED_PARAMETER") tag: Int, private val off: Boolean) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = label(if (off) StringResources.get("offline_focus_off") else minutesText(minutes), composer)
}

class ModeLabel(@Suppress("UNUSED_PARAMETER") tag: Int, private val mode: FocusMode) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = label(modeText(mode), composer)
}

/** Why strict mode is not there yet, and a button that calls [onStrictInfo]. */
class StrictInfoContent(@Suppress("UNUSED_PARAMETER") tag: Int, private val onStrictInfo: ActionCallback) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        label(StringResources.get("offline_focus_strict_unavailable"), composer)
        // onStrictInfo is passed straight through as the button's click callback.
        FocusComponents.button(StringResources.get("offline_focus_open_settings"), onStrictInfo, null, true, false, ButtonStyle.Primary, null, composer, 0, 80)
    }
}

/**
 * As fields of an object, these two blocks are built once, and the same instances serve every
 * composition.
 */
object InputSlots {
    @JvmField
    val LABEL = ComposableBlock({ composer: Composer, _: Int -> label(StringResources.get("offline_focus_custom_minutes"), composer) })

    @JvmField
    val TRAILING = ComposableBlock({ composer: Composer, _: Int -> label(StringResources.get("offline_focus_custom_minutes_hint"), composer) })
}

/**
 * The category picker: a chip per category; a click selects it and takes its default minutes,
 * up to [maxMinutes], and the default mode, NORMAL when strict is not allowed.
 */
class DurationPicker(
    private val options: List<*>,
    private val selection: MutableFocusState,
    private val defaultMinutes: Map<*, *>,
    private val maxMinutes: Int,
    private val intervalState: IntervalState,
    private val textState: MutableFocusState,
    private val modeState: MutableFocusState,
    private val strictAllowed: Boolean,
    private val defaultMode: FocusMode,
) : (Any?, Composer, Int) -> Unit {
    override fun invoke(scope: Any?, composer: Composer, changed: Int) {
        // The cast fails unless a ColorScheme is provided under ColorSchemeKey.CURRENT.
        val scheme = composer.consume(ColorSchemeKey.CURRENT) as ColorScheme
        for (option in options) {
            // Selection is compared with ==, so a chip whose option equals the selected value gets
            // the primary border and the rest get outlineVariant.
            val border = BorderFactory.stroke(1.0f, if (selection.value == option) scheme.primary else scheme.outlineVariant)
            val select = ActionCallback {
                selection.value = option
                (defaultMinutes[option] as? Int)?.let { DurationAction(minOf(it, maxMinutes), intervalState, textState, 2).invoke() }
                // Each pick overwrites the mode with defaultMode, or with NORMAL when that default
                // is STRICT and strict is not allowed.
                modeState.value = if (defaultMode == FocusMode.STRICT && !strictAllowed) FocusMode.NORMAL else defaultMode
            }
            // The chip's label is option.toString(), so options print as their shown names.
            FocusChip.show(select, ComposableBlock({ c: Composer, _: Int -> label(option.toString(), c) }), null, true, null, null, null, null, border, composer, 0, 1524)
        }
    }
}

/** The sheet's texts. */
object StringResources {
    private val texts = mapOf(
        "offline_focus_start_sheet_title" to "Start a focus session",
        "offline_focus_category" to "Category",
        "offline_focus_duration" to "Duration",
        "offline_focus_rest_reminder_minutes" to "Rest reminder (minutes)",
        "offline_focus_mode" to "Mode",
        "offline_focus_mode_normal_desc" to "You can leave the session whenever you need to.",
        "offline_focus_mode_strict_desc" to "Other apps are blocked until the session ends.",
        "offline_focus_start_button_format" to "Start %1\$d min of %2\$s",
        "offline_focus_start_button_unlimited_format" to "Start %1\$s without a time limit",
        "offline_focus_start" to "Start",
        "offline_focus_minutes_format" to "%d min",
        "offline_focus_no_limit" to "No limit",
        "offline_focus_off" to "Off",
        "offline_focus_mode_normal" to "Normal",
        "offline_focus_mode_strict" to "Strict",
        "offline_focus_strict_unavailable" to "Strict mode needs the app's accessibility service.",
        "offline_focus_open_settings" to "Open settings",
        "offline_focus_custom_minutes" to "Custom minutes",
        "offline_focus_custom_minutes_hint" to "Type the minutes of the session",
    )

    /**
     * getValue throws NoSuchElementException for an unknown key. The arguments go to String.format
     * by position, so the start format with 45 and "Study" gives "Start 45 min of Study". A
     * non-number for %d throws an IllegalFormatConversionException.
     */
    @JvmStatic
    fun get(key: String, vararg args: Any?): String = texts.getValue(key).format(*args)
}
