/*
 * Robolectric tests that drive the app's services, preference store, coroutine helpers, activity,
 * payment call and report-image write, and check what each leaves behind. The tests read results
 * through Robolectric shadows, the preference DataStore or the FakeMediaProvider declared at the
 * end. All tests share one application and one DataStore; stored reads a value back, and idle or
 * waitUntil drains the main looper. Work posted to the main looper runs only when it is drained,
 * so each assertion about posted work follows one of those calls. FakeMediaProvider records
 * inserts, updates and deletes as strings and can be told to fail openFile, so the image test can
 * see which calls a success and a failure make.
 */
package unnamed

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.Preferences
import com.alipay.sdk.app.PayTask
import com.rrrrz.tinyvow.MainActivity
import com.rrrrz.tinyvow.service.block.AppLimitAccessibilityService
import com.rrrrz.tinyvow.service.media.MediaAppPlaybackListenerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CoroutineTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preference DataStore built from the test application; the save calls and stored all go
     * through this one instance.
     */
    private val store = PreferenceKeys.dataStore(app)

    /**
     * Runs every task queued on Robolectric's paused main looper, which does not run posted work
     * by itself, so posted effects appear only after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 300 times, draining the main looper and then sleeping 10 ms, so other threads
     * get about 3 seconds before error throws IllegalStateException "timed out". done is checked
     * after each drain, so a condition that is already true returns on the first pass without
     * sleeping.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * Blocks until it can read the store's current snapshot and returns the value under key; a key
     * that was never written gives null.
     */
    private fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { store.data.first()[key] }

    /**
     * With com.game in the foreground and settings that name it, the service performs
     * GLOBAL_ACTION_HOME once. A rule change naming only com.other adds no action, and one naming
     * com.game again adds a second, so the count goes 1, 1, 2.
     */
    @Test
    fun limitServiceAppliesNewSettingsBeforeRefreshingAndReblocksChangedRules() {
        val service = Robolectric.setupService(AppLimitAccessibilityService::class.java)
        service.currentPackage = "com.game"
        service.updateSettings(LimitSettings(true, setOf("com.game"), false, emptySet(), emptySet(), 0, GLOBAL_ACTION_HOME, null))
        idle()
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        service.onRulesChanged(AppFilter(setOf("com.other")))
        idle()
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        service.onRulesChanged(AppFilter(setOf("com.game")))
        idle()
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
    }

    /**
     * Saves five kinds of value and reads each back under its raw key; the report type is stored
     * by its enum name, "WEEKLY", and LimitState is also read back through its own load.
     */
    @Test
    fun preferenceWritesAreReadBackUnderTheirKeys() = runBlocking {
        DailyUsageStats("2026-03-04", 5L, 3L, 7L).save(store)
        ReportData("weekly report").save(store)
        ReportType.WEEKLY.save(store)
        LimitState("fr").save(store)
        ScreenState("home").save(store)
        assertEquals(listOf("2026-03-04", 5L, 3L, 7L), listOf(stored(UsageStatsKeys.DATE_KEY), stored(UsageStatsKeys.TOTAL_MILLIS_KEY), stored(UsageStatsKeys.LAUNCHES_KEY), stored(UsageStatsKeys.UPDATED_AT_KEY)))
        assertEquals(listOf("weekly report", "WEEKLY", "home"), listOf(stored(PreferenceKeys.REPORT_DATA), stored(PreferenceKeys.REPORT_KEY), stored(PreferenceKeys.SCREEN_STATE)))
        assertEquals("fr", LimitState.load(store)?.value)
    }

    /**
     * Saving {" a", "a ", " ", "b"} must give {"a", "b"}: the two padded a's collapse into one
     * once trimmed, and the blank entry is dropped. An empty set is then stored as an empty set
     * rather than removed, because stored would otherwise give null.
     */
    @Test
    fun entrySetIsTrimmedWithoutBlanks() = runBlocking {
        PreferenceKeys.saveEntries(store, setOf(" a", "a ", " ", "b"))
        assertEquals(setOf("a", "b"), stored(PreferenceKeys.ENTRY_SET))
        PreferenceKeys.saveEntries(store, emptySet())
        assertEquals(emptySet<String>(), stored(PreferenceKeys.ENTRY_SET))
    }

    /**
     * Each run starts inside restart on the Unconfined scope. Run 1 waits until it is cancelled,
     * and the first restart gives true. The second restart cancels run 1 and starts run 2, whose
     * own restart starts run 3 and gives true. The outer call then gives false, and runs ends at
     * 3.
     */
    @Test
    fun restartCancelsThePreviousRunAndLosesARace() {
        val scope = kotlinx.coroutines.CoroutineScope(Dispatchers.Unconfined)
        var runs = 0
        var inner: Boolean? = null
        lateinit var holder: PendingJobHolder
        holder = PendingJobHolder(scope) {
            runs++
            if (runs == 2) inner = holder.restart() else awaitCancellation()
        }
        assertTrue(holder.restart())
        // The job of run 1, kept so the test can later check that the second restart cancelled it.
        val first = holder.pending.get()!!
        // The second run starts a third inside it, which takes the slot before the second publishes.
        assertFalse(holder.restart())
        assertEquals(true, inner)
        assertTrue(first.isCancelled)
        assertEquals(3, runs)
    }

    /**
     * A package given an icon through the shadow package manager loads as a bitmap 64 pixels wide.
     * A package with no installed app is left out of the map instead of failing, and
     * AppItem.loadIcon gives null for it.
     */
    @Test
    fun iconsLoadScaledAndSkipAppsWithout() = runBlocking {
        shadowOf(app.packageManager).setApplicationIcon("com.game", android.graphics.drawable.ColorDrawable(0xFF3366CC.toInt()))
        val icons = AppIcons.loadIcons(app, listOf("com.game", "missing.app"))
        assertEquals(setOf("com.game"), icons.keys)
        assertEquals(64, icons.getValue("com.game").width)
        assertNotNull(AppItem("com.game").loadIcon(app))
        assertNull(AppItem("missing.app").loadIcon(app))
    }

    @Test
    fun firstEntryUpToSkipsWindowsAndLaterEntries() = runBlocking {
        val windows = flowOf(TimeWindow(1), TimeWindowEntry(6), TimeWindowEntry(3))
        // Given the flow window 1, entry 6, entry 3 and a limit of 5, the plain TimeWindow is
        // passed over, entry 6 is skipped as past 5, and entry 3 is returned.
        assertEquals(3, TimeWindow(5).firstEntryUpTo(windows).index)
    }

    /**
     * The first refresh for a day lists that day and writes once; a second refresh for the same
     * day must not write, so the listener counts exactly 1. Replacing the stored list with text
     * that is not JSON makes the next refresh report RECOVERED and rewrite the list as
     * ["2026-03-04"].
     */
    @Test
    fun snapshotsAreWrittenOnlyWhenChangedOrRecovered() = runBlocking {
        val snapshots = SnapshotStore(app)
        var writes = 0
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> writes++ }
        snapshots.preferences.registerOnSharedPreferenceChangeListener(listener)
        val day = LocalDate.of(2026, 3, 4)
        assertEquals(listOf("2026-03-04"), snapshots.refresh(day).snapshots)
        idle()
        snapshots.refresh(day)
        idle()
        assertEquals(1, writes)
        snapshots.preferences.edit().putString("recent_snapshots", "not json").commit()
        val recovered = snapshots.refresh(day)
        assertEquals(SaveStatus.RECOVERED to listOf("2026-03-04"), recovered.status to recovered.snapshots)
        assertEquals("[\"2026-03-04\"]", snapshots.preferences.getString("recent_snapshots", null))
        // Preferences hold their listeners weakly: this use keeps the listener alive until here.
        snapshots.preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    @Test
    fun stateSettersAndLimitRequestsReachTheirState() = runBlocking {
        val controller = LimitController()
        // The request runs on this runBlocking scope and is joined before the check, so the limit
        // of 30 is already set when it is read.
        controller.request(this, LimitRequest(30)).join()
        assertEquals(30, controller.limitMinutes.value)
        val info = mutableStateOf<AppInfo?>(null)
        // After collecting both items, the state holds the last one emitted, b.
        AppInfo.collectInto(flowOf(AppInfo("a", "A"), AppInfo("b", "B")), info)
        assertEquals("b", info.value?.packageName)
        val session = mutableStateOf<AppSession?>(null)
        AppSession("a", 1L).showIn(session)
        assertEquals(AppSession("a", 1L), session.value)
    }

    @Test
    fun runInterruptibleReturnsAndIsInterruptedByCancellation() = runBlocking {
        // The first call returns the block's value, 42. The test then cancels a 60-second sleep on
        // IO after 100 ms and requires the job to finish within 5 seconds, which can only happen
        // if cancellation interrupts the sleeping thread.
        assertEquals(42, CoroutineBuilders.runInterruptible<Int>(Dispatchers.IO) { 42 })
        val job = launch(Dispatchers.IO) { CoroutineBuilders.runInterruptible<Unit>(Dispatchers.IO) { Thread.sleep(60_000) } }
        Thread.sleep(100)
        val started = System.currentTimeMillis()
        job.cancel()
        job.join()
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }

    @Test
    fun runBlockingUninterruptibleGivesTheValueOrTheFailure() {
        // A suspending block's value comes back after its delay, and an exception thrown inside
        // the block reaches the caller as the same IllegalStateException type.
        assertEquals(7, CoroutineBuilders.runBlockingUninterruptible { kotlinx.coroutines.delay(10); 7 })
        assertThrows(IllegalStateException::class.java) { CoroutineBuilders.runBlockingUninterruptible<Int> { error("boom") } }
    }

    @Test
    fun mainActivityCreatesTheChannelsInTheStoredLanguage() {
        // "en" is stored before the activity starts, and the check expects the channel names in
        // English.
        runBlocking { LimitState("en").save(store) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The channels are awaited with waitUntil rather than checked at once, and exactly two
        // must exist before the name is read.
        waitUntil { manager.notificationChannels.size == 2 }
        assertEquals("Daily limit alerts", manager.getNotificationChannel("daily_limit_alerts").name)
    }

    @Test
    fun mediaServiceKeepsOneCallbackPerLiveSession() {
        val service = Robolectric.setupService(MediaAppPlaybackListenerService::class.java)
        val first = MediaController(app, MediaSession(app, "one").sessionToken)
        val second = MediaController(app, MediaSession(app, "two").sessionToken)
        // Syncing [first] and then [first, second] registers one callback per controller. Syncing
        // [second] alone then drops first's entry. The check requires second's callback object to
        // differ from the one first had.
        service.syncControllers(listOf(first))
        service.syncControllers(listOf(first, second))
        idle()
        val kept = service.controllerCallbacks.getValue(first.sessionToken)
        service.syncControllers(listOf(second))
        idle()
        assertEquals(listOf(second.sessionToken), service.controllerCallbacks.keys.toList())
        assertFalse(kept.callback === service.controllerCallbacks.getValue(second.sessionToken).callback)
    }

    @Test
    fun aDestroyedMediaServiceLeavesNoCallbackOnAController() {
        val controllers = listOf("one", "two").map { MediaController(app, MediaSession(app, it).sessionToken) }
        // Registering both controllers with the shadow MediaSessionManager means
        // onListenerConnected finds them, so each should end up holding exactly one callback.
        controllers.forEach { shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it) }
        val service = Robolectric.buildService(MediaAppPlaybackListenerService::class.java).create()
        service.get().onListenerConnected()
        idle()
        assertEquals(listOf(1, 1), controllers.map { shadowOf(it).callbacks.size })
        // Destroying the service must take the callback off both controllers and empty
        // controllerCallbacks.
        service.destroy()
        idle()
        assertEquals(listOf(0, 0), controllers.map { shadowOf(it).callbacks.size })
        assertTrue(service.get().controllerCallbacks.isEmpty())
    }

    @Test
    fun paymentAnswersUnpaidUnlessATestSetsTheAnswer() = runBlocking {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // With no answer set, PayTask answers resultStatus "6001". An empty answer map then gives
        // "" here.
        assertEquals("6001", PaymentResult.pay(activity, "order").resultStatus)
        PayTask.setAnswerForTest(emptyMap())
        assertEquals("", PaymentResult.pay(activity, "order").resultStatus)
        // Puts back the default answer so that later tests see "6001" again.
        PayTask.setAnswerForTest(null)
    }

    @Test
    fun reportImageIsPublishedOrItsEntryDeleted() = runBlocking {
        val media = Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        ReportData.saveImage(app, bitmap)
        assertEquals(listOf("insert", "update is_pending=0"), media.calls)
        media.calls.clear()
        media.failWrites = true
        // assertThrows takes a plain function, so the suspending save runs in its own runBlocking
        // inside it.
        assertThrows(FileNotFoundException::class.java) { runBlocking { ReportData.saveImage(app, bitmap) } }
        assertEquals(listOf("insert", "delete"), media.calls)
    }
}

/** The MediaStore provider as the report image sees it, recording each call. */
class FakeMediaProvider : ContentProvider() {
    /**
     * Each insert, update and delete appends one entry; an update entry carries its is_pending
     * value, or "null" when the values lack it.
     */
    val calls = mutableListOf<String>()
    /**
     * While true, every openFile throws FileNotFoundException before any file is opened.
     */
    var failWrites = false

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        calls += "insert"
        // Every insert returns the same row URI, the given URI with "1" appended, so later update
        // and delete calls target that one row.
        return Uri.withAppendedPath(uri, "1")
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (failWrites) throw FileNotFoundException("no space")
        // Hands back a new temporary file opened for reading and writing; nothing checks what is
        // written to it.
        return ParcelFileDescriptor.open(File.createTempFile("report", ".png"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        calls += "update is_pending=" + values?.getAsInteger("is_pending")
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        calls += "delete"
        return 1
    }

    /**
     * Queries give null, that is, no cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null
}
