package com.rrrrz.tinyvow

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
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
import unnamed.aa0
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
    private val composer by lazy { aa0(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "app.db").build()
        archiveRepository = ArchiveRepository(applicationContext, database)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })
        showFocusSheet()
        // The stored language names the notification channels.
        scope.launch {
            limitState.value = LimitState.load(PreferenceKeys.dataStore(this@MainActivity))
            CoroutineTask(this@MainActivity, limitState, null, 11).runInScope<Unit>()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Shows the focus start sheet until a session starts. */
    fun showFocusSheet() =
        composer.compose(content) { composer ->
            if (sheetCompleted.value == true) return@compose
            val selected = category.value as String?
            FocusSettingsSheet(
                selected?.let { FocusSession(it, CATEGORY_COLORS.getValue(it)) }, interval.intValue, category, mode,
                FocusActionCallback(::startFocus), selected != null, sheetShown, CATEGORIES, CATEGORY_MINUTES, 180, interval,
                customMinutes, AppLimitAccessibilityService.instanceRef?.get() != null, FocusMode.NORMAL, restActive, restMinutes,
                RestCallback {
                    restActive = true
                    restMinutes = it as Int
                },
                RestCallback { restActive = false },
                ActionCallback { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                sheetCompleted,
            ).invoke(ComposeColumn, composer, 0)
        }

    /** A strict session keeps the user in this app through the blocking service. */
    private fun startFocus(minutes: Any?, category: Any?, mode: Any?): Any? {
        if (mode == FocusMode.STRICT) {
            AppLimitAccessibilityService.instanceRef?.get()?.updateSettings(
                LimitSettings(true, emptySet(), true, setOf(packageName), emptySet(), 0L, GLOBAL_ACTION_HOME, null),
            )
        }
        return null
    }

    companion object {
        @JvmField
        var REQUEST_CODE = 1001

        val CATEGORIES = listOf("Study", "Work", "Reading")
        val CATEGORY_MINUTES = mapOf("Study" to 45, "Work" to 25, "Reading" to 15)
        val CATEGORY_COLORS = mapOf("Study" to 0xFF2E7D32.toInt(), "Work" to 0xFF1565C0.toInt(), "Reading" to 0xFF6A1B9A.toInt())
    }
}
