/*
 * Robolectric tests that launch MainActivity, collect its Android views by walking the content
 * tree, and drive the focus sheet by clicking buttons and setting field text. They then check the
 * selected chips, the field, the interval state, and the activity's mode and completion state.
 * Buttons are found by their exact text, so each lookup also checks a label. The service's static
 * instance is cleared before every test, and tests that need strict mode set the service up first
 * and keep it in heldService. Tests that wait for reminders or a session's end move the main
 * looper's clock forward instead of sleeping.
 */
package com.rrrrz.tinyvow

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.rrrrz.tinyvow.service.block.AppLimitAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import unnamed.FocusMode

@RunWith(RobolectricTestRunner::class)
class FocusSheetTest {
    @Before
    fun noServiceRuns() {
        // Clearing the static instance stops a service from an earlier test from making strict
        // mode look available.
        AppLimitAccessibilityService.instanceRef = null
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist when the test reads them.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The test holds the service, as the system does: the app refers to it weakly.
    private var heldService: AppLimitAccessibilityService? = null

    private fun startService() = Robolectric.setupService(AppLimitAccessibilityService::class.java).also { heldService = it }

    /**
     * Moves the main looper's clock forward by the given minutes and runs every task that falls
     * due in that time, such as posted reminders.
     */
    private fun idleMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    private fun MainActivity.views(): List<View> {
        // Depth-first, each parent before its children, starting from content itself.
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(content)
    }

    /**
     * Buttons and EditTexts are TextView subclasses, so they are dropped to leave only plain
     * labels.
     */
    private fun MainActivity.texts() = views().filterIsInstance<TextView>().filter { it !is Button && it !is EditText }.map { it.text.toString() }

    /**
     * single throws unless exactly one button has the text, so a missing or repeated label fails
     * the test here.
     */
    private fun MainActivity.button(text: String) = views().filterIsInstance<Button>().single { it.text == text }

    /**
     * Selected buttons come in view order, which the assertions rely on: category, duration, rest,
     * then mode.
     */
    private fun MainActivity.selected() = views().filterIsInstance<Button>().filter { it.isSelected }.map { it.text.toString() }

    private fun MainActivity.field() = views().filterIsInstance<EditText>().single()

    @Test
    fun sheetShowsTitleSectionsAndModeDescription() {
        val texts = start().texts()
        for (text in listOf("Start a focus session", "Category", "Duration", "Rest reminder (minutes)", "Mode", "You can leave the session whenever you need to.")) {
            // The text doubles as the failure message, naming what is missing.
            assertTrue(text, text in texts)
        }
    }

    @Test
    fun pickingACategoryTakesItsMinutesAndNamesTheStart() {
        val activity = start()
        activity.button("Study").performClick()
        // Picking the category also selects its duration chip and leaves rest at Off and mode at
        // Normal.
        assertEquals(listOf("Study", "45 min", "Off", "Normal"), activity.selected())
        assertEquals("45", activity.field().text.toString())
        assertTrue(activity.button("Start 45 min of Study").isEnabled)
    }

    @Test
    fun aPresetIsTheOnlyHighlightedDurationAndFillsTheField() {
        val activity = start()
        activity.button("60 min").performClick()
        assertEquals(listOf("60 min", "Off", "Normal"), activity.selected())
        assertEquals("60", activity.field().text.toString())
        activity.button("No limit").performClick()
        // No limit empties the field and sets the interval to 0.
        assertEquals("", activity.field().text.toString())
        assertEquals(0, activity.interval.intValue)
    }

    @Test
    fun typedMinutesSetTheIntervalAndNonNumbersReadAsNone() {
        val activity = start()
        activity.field().setText("40")
        assertEquals(40, activity.interval.intValue)
        // 40 matches no preset, so no duration chip is selected.
        assertEquals(listOf("Off", "Normal"), activity.selected())
        activity.field().setText("1a5")
        // Non-digits are dropped: "1a5" keeps "15", and the interval follows.
        assertEquals("15" to 15, activity.field().text.toString() to activity.interval.intValue)
        activity.field().setText("abc")
        assertEquals("" to 0, activity.field().text.toString() to activity.interval.intValue)
        // An interval of 0 highlights the No limit chip.
        assertTrue("No limit" in activity.selected())
    }

    @Test
    fun restChipsStartAndEndTheReminder() {
        val activity = start()
        activity.button("10 min").performClick()
        // 25 min is the duration already selected when the sheet opens.
        assertEquals(listOf("25 min", "10 min", "Normal"), activity.selected())
        activity.button("Off").performClick()
        assertEquals(listOf("25 min", "Off", "Normal"), activity.selected())
    }

    @Test
    fun strictNeedsTheServiceAndChangesTheDescription() {
        val refused = start()
        assertFalse(refused.button("Strict").isEnabled)
        // The click on the disabled chip leaves the mode NORMAL.
        refused.button("Strict").performClick()
        assertEquals(FocusMode.NORMAL, refused.mode.value)
        startService()
        // A second activity is built after the service exists, so it starts with strict allowed.
        val allowed = start()
        allowed.button("Strict").performClick()
        assertTrue("Other apps are blocked until the session ends." in allowed.texts())
        // Once strict is allowed, the info card's settings button is gone.
        assertFalse("Open settings" in allowed.views().filterIsInstance<Button>().map { it.text })
    }

    @Test
    fun strictInfoCardOpensAccessibilitySettings() {
        val activity = start()
        activity.button("Open settings").performClick()
        // The shadow records started intents, and the next one must carry the accessibility
        // settings action.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun startLabelEnabledStateAndStart() {
        val activity = start()
        // With no category picked, the plain Start button is disabled.
        assertFalse(activity.button("Start").isEnabled)
        activity.button("Work").performClick()
        activity.button("No limit").performClick()
        assertTrue(activity.button("Start Work without a time limit").isEnabled)
        activity.button("25 min").performClick()
        activity.button("Start 25 min of Work").performClick()
        assertEquals(true, activity.sheetCompleted.value)
        // After the start, only the session's summary line remains among the plain texts.
        assertEquals(listOf("Work · 25 min · Normal"), activity.texts())
    }

    @Test
    fun aCategoryPickKeepsThePickedMode() {
        startService()
        val activity = start()
        activity.button("Strict").performClick()
        activity.button("Study").performClick()
        // The mode picked before the category survives the category pick.
        assertEquals(listOf("Study", "45 min", "Off", "Strict"), activity.selected())
        assertTrue("Other apps are blocked until the session ends." in activity.texts())
    }

    @Test
    fun typedKeysGoOnInTheFocusedField() {
        val activity = start()
        activity.button("Study").performClick()
        activity.field().setText("")
        // Focus is needed so that findFocus below returns the field.
        activity.field().requestFocus()
        // Each key goes to the focused view at its cursor, as a keyboard types it.
        for (key in listOf("9", "0")) (activity.content.findFocus() as EditText).run { text.insert(selectionEnd, key) }
        val field = activity.field()
        // After "9" and "0" the field reads "90" and is still focused. The cursor sits at 2, right
        // after the typed keys.
        assertEquals(listOf("90", true, 2), listOf(field.text.toString(), field.isFocused, field.selectionStart))
        assertTrue(activity.button("Start 90 min of Study").isEnabled)
    }

    @Test
    fun comingBackShowsTheServiceState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        startService()
        // The service starts after the activity, and pausing then resuming makes the activity read
        // the service state again.
        controller.pause().resume()
        assertTrue(controller.get().button("Strict").isEnabled)
        assertFalse("Open settings" in controller.get().views().filterIsInstance<Button>().map { it.text })
    }

    @Test
    fun theEndButtonEndsTheSessionAndItsReminders() {
        val activity = start()
        activity.button("Work").performClick()
        activity.button("5 min").performClick()
        activity.button("No limit").performClick()
        activity.button("Start Work without a time limit").performClick()
        // Five minutes in, the 5 min rest reminder shows its toast.
        idleMinutes(5)
        assertEquals("Time for a short rest", ShadowToast.getTextOfLatestToast())
        activity.button("End session").performClick()
        idleMinutes(10)
        // Ten more minutes pass after the end with no further toast, so ending also stopped the
        // reminders.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(activity.button("Start Work without a time limit").isEnabled)
    }

    @Test
    fun aStrictStartKeepsTheUserInTheAppUntilItsMinutesEnd() {
        val service = startService()
        val activity = start()
        activity.button("Reading").performClick()
        activity.button("Strict").performClick()
        activity.button("Start 15 min of Reading").performClick()
        // Runs the tasks posted by the start before the service is asked to block.
        shadowOf(Looper.getMainLooper()).idle()
        service.currentPackage = "com.other"
        service.refreshBlocking(false)
        // With another package in front, the strict session still shows its summary.
        assertEquals(listOf("Reading · 15 min · Strict"), activity.texts())
        idleMinutes(15)
        service.refreshBlocking(true)
        // The count covers both refreshBlocking calls, so together they performed exactly one
        // global action.
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        // Once the 15 minutes are over, the sheet is back.
        assertTrue("Start a focus session" in activity.texts())
    }
}
