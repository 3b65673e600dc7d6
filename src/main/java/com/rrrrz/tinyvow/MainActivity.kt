package com.rrrrz.tinyvow

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import com.rorolo.tinyvow.R
import com.rrrrz.tinyvow.data.db.AppDatabase
import com.rrrrz.tinyvow.service.block.AppLimitAccessibilityService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.ActionCallback
import unnamed.ArchiveRepository
import unnamed.ComposeColumn
import unnamed.CoroutineTask
import unnamed.FocusActionCallback
import unnamed.FocusMode
import unnamed.FocusSession
import unnamed.FocusSettingsSheet
import unnamed.IntervalState
import unnamed.LimitSettings
import unnamed.LimitState
import unnamed.MutableFocusState
import unnamed.PreferenceKeys
import unnamed.RestCallback
import unnamed.Composer
import unnamed.durationText
import unnamed.modeText
import unnamed.runInScope

/** The start: creates the program's classes and shows the focus start sheet. */
class MainActivity : Activity() {
    private val scope = MainScope()
    lateinit var content: LinearLayout
    lateinit var archiveRepository: ArchiveRepository
    val limitState = mutableStateOf<LimitState?>(null)

    // The focus start sheet's state.
    val category = MutableFocusState(null)
    val mode = MutableFocusState(FocusMode.NORMAL)
    val interval = IntervalState(25)
    val customMinutes = MutableFocusState("25")
    val sheetShown = MutableFocusState(false)
    val sheetCompleted = MutableFocusState(false)
    private var restActive = false
    private var restMinutes = 0
    private val composer by lazy { Composer(this) }

    // The running focus session: its line, its mode, and the timers of its end and rest reminders.
    private var sessionLine = ""
    private var sessionMode: Any? = null
    private val handler = Handler(Looper.getMainLooper())
    private val restReminder: Runnable = object : Runnable {
        override fun run() {
            Toast.makeText(this@MainActivity, R.string.focus_rest_reminder, Toast.LENGTH_SHORT).show()
            handler.postDelayed(this, restMinutes * MINUTE_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "app.db").build()
        archiveRepository = ArchiveRepository(applicationContext, database)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })
        // The stored language names the notification channels.
        scope.launch {
            limitState.value = LimitState.load(PreferenceKeys.dataStore(this@MainActivity))
            CoroutineTask(this@MainActivity, limitState, null, 11).runInScope<Unit>()
        }
    }

    /** Shows the sheet on start and again on coming back, for instance from the accessibility settings. */
    override fun onResume() {
        super.onResume()
        showFocusSheet()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Shows the focus start sheet until a session starts, then the session and its end button. */
    fun showFocusSheet() =
        composer.compose(content) { composer ->
            if (sheetCompleted.value == true) {
                content.addView(TextView(this).apply { text = sessionLine })
                content.addView(Button(this).apply {
                    setText(R.string.focus_end)
                    setOnClickListener { endFocus() }
                })
                return@compose
            }
            val selected = category.value as String?
            FocusSettingsSheet(
                selected?.let { FocusSession(it, CATEGORY_COLORS.getValue(it)) }, interval.intValue, category, mode,
                FocusActionCallback(::startFocus), selected != null, sheetShown, CATEGORIES, CATEGORY_MINUTES, 180, interval,
                customMinutes, AppLimitAccessibilityService.instanceRef?.get() != null, mode.value as FocusMode, restActive, restMinutes,
                RestCallback {
                    restActive = true
                    restMinutes = it as Int
                },
                RestCallback { restActive = false },
                ActionCallback { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                sheetCompleted,
            ).invoke(ComposeColumn, composer, 0)
        }

    /**
     * A strict session keeps the user in this app through the blocking service. A session of more
     * than 0 minutes ends by itself; with the rest reminder on, a reminder shows every [restMinutes].
     */
    private fun startFocus(minutes: Any?, category: Any?, mode: Any?): Any? {
        if (mode == FocusMode.STRICT) {
            AppLimitAccessibilityService.instanceRef?.get()?.updateSettings(
                LimitSettings(true, emptySet(), true, setOf(packageName), emptySet(), 0L, GLOBAL_ACTION_HOME, null),
            )
        }
        val limit = minutes as Int
        sessionLine = getString(R.string.focus_session, category, durationText(limit), modeText(mode as FocusMode))
        sessionMode = mode
        if (limit > 0) handler.postDelayed(::endFocus, limit * MINUTE_MILLIS)
        if (restActive) handler.postDelayed(restReminder, restMinutes * MINUTE_MILLIS)
        return null
    }

    /** Ends the session: its timers stop, a strict session's blocking ends, and the sheet shows again. */
    private fun endFocus() {
        handler.removeCallbacksAndMessages(null)
        if (sessionMode == FocusMode.STRICT) {
            AppLimitAccessibilityService.instanceRef?.get()?.updateSettings(
                LimitSettings(false, emptySet(), false, emptySet(), emptySet(), 0L, GLOBAL_ACTION_HOME, null),
            )
        }
        sheetCompleted.value = false
        showFocusSheet()
    }

    companion object {
        private const val MINUTE_MILLIS = 60_000L

        val CATEGORIES = listOf("Study", "Work", "Reading")
        val CATEGORY_MINUTES = mapOf("Study" to 45, "Work" to 25, "Reading" to 15)
        val CATEGORY_COLORS = mapOf("Study" to 0xFF2E7D32.toInt(), "Work" to 0xFF1565C0.toInt(), "Reading" to 0xFF6A1B9A.toInt())
    }
}
