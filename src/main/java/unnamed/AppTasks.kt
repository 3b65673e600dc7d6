package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.session.MediaController
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.rrrrz.tinyvow.MainActivity
import com.rrrrz.tinyvow.service.media.MediaAppPlaybackListenerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Runs this suspend lambda (a Function2 of receiver and continuation) on [receiver]. */
@Suppress("UNCHECKED_CAST")
suspend fun <R> Function2<*, *, *>.runOn(receiver: Any?): R =
    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        (this as Function2<Any?, Any?, Any?>).invoke(receiver, continuation)
    } as R

/** Runs this suspend lambda on the calling coroutine's scope. */
suspend fun <R> Function2<*, *, *>.runInScope(): R = coroutineScope { runOn<R>(this) }

/** Runs [task] as the transform of an edit of [this] store. */
suspend fun DataStore<Preferences>.editWith(task: CoroutineTask) = edit { task.runOn<Unit>(it) }

/** What the blocking service enforces; AppLimitAccessibilityService.applySettings takes the values in this order. */
class LimitSettings(
    @JvmField val enabled: Boolean,
    @JvmField val blockedPackages: Set<String>,
    @JvmField val strictFocus: Boolean,
    @JvmField val focusPackages: Set<String>,
    @JvmField val exemptPackages: Set<String>,
    @JvmField val unlockedUntil: Long,
    @JvmField val blockAction: Int,
    @JvmField val blockMessage: String?,
)

/** The apps whose rules changed. */
class AppFilter(private val packages: Set<String>) {
    fun matches(packageName: String) = packageName in packages
}

/** A day's usage summary kept in the preferences. */
class DailyUsageStats(@JvmField val date: String, @JvmField val totalMillis: Long, @JvmField val launches: Long, @JvmField val updatedAt: Long) {
    suspend fun save(store: DataStore<Preferences>) = store.editWith(CoroutineTask(this, null, 2))
}

object UsageStatsKeys {
    @JvmField val DATE_KEY = stringPreferencesKey("usage_date")
    @JvmField val TOTAL_MILLIS_KEY = longPreferencesKey("usage_total_millis")
    @JvmField val LAUNCHES_KEY = longPreferencesKey("usage_launches")
    @JvmField val UPDATED_AT_KEY = longPreferencesKey("usage_updated_at")
}

object PreferenceKeys {
    @JvmField val REPORT_DATA = stringPreferencesKey("report_data")
    @JvmField val REPORT_KEY = stringPreferencesKey("report_type")
    @JvmField val ENTRY_SET = stringSetPreferencesKey("entry_set")
    @JvmField val LIMIT_STATE = stringPreferencesKey("limit_state")
    @JvmField val SCREEN_STATE = stringPreferencesKey("screen_state")

    private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

    /** The app's one preferences store for its files directory. */
    fun dataStore(context: Context): DataStore<Preferences> {
        val file = File(context.filesDir, "datastore/app.preferences_pb")
        return stores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
    }

    @JvmStatic
    fun fromEntries(entries: List<AppIconEntry>): Map<String, ImageBitmap> = entries.associate { it.packageName to it.icon }

    /** Stores the entries trimmed, without blank ones. */
    suspend fun saveEntries(store: DataStore<Preferences>, entries: Set<String>) = store.editWith(CoroutineTask(entries, null, 14))
}

/**
 * Runs [work]: each restart launches a run that cancels the pending one and waits for it to stop
 * before it starts [work]. The new run becomes the pending one unless another run took the slot
 * first; then restart returns false and the run it launched goes on all the same.
 */
class PendingJobHolder(private val scope: CoroutineScope, val work: suspend () -> Unit) {
    @JvmField
    val pending = AtomicReference<Job?>(null)

    /** Starts a run; false when another run took the slot first, though this run still goes on. */
    fun restart(): Boolean = CoroutineTask(this, null, 3).invoke(scope, null) as Boolean
}

/** Body 24: waits for the previous run to stop, then runs the holder's work. */
class ClaimJobBlock(
    private val previous: Job?,
    private val holder: PendingJobHolder,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    @Suppress("UNUSED_PARAMETER") label: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        previous?.cancelAndJoin()
        holder.work()
    }
}

object AppIcons {
    fun loadIcon(context: Context, packageName: String): Drawable? =
        runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()

    /** 64 by 64 icons of the apps that have one. */
    suspend fun loadIcons(context: Context, packages: List<String>): Map<String, ImageBitmap> =
        withContext(Dispatchers.IO) { CoroutineTask(packages, context, null, 4).runInScope() }
}

class AppIconEntry(@JvmField val packageName: String, @JvmField val icon: ImageBitmap)

class AppItem(@JvmField val packageName: String) {
    suspend fun loadIcon(context: Context): Drawable? = withContext(Dispatchers.IO) { CoroutineTask(context, this@AppItem, null, 6).runInScope() }
}

enum class SaveStatus { RECOVERED, WRITE_FAILED }

class SnapshotState(@JvmField val snapshots: List<String>, @JvmField val status: SaveStatus?)

class SnapshotResult(val snapshots: List<String>, val status: SaveStatus?)

/** The dates of the last seven days the app took a snapshot on, newest first, as a JSON array. */
object SnapshotCodec {
    @JvmStatic
    fun decode(json: String?): SnapshotState =
        if (json == null) {
            SnapshotState(emptyList(), null)
        } else {
            runCatching { JSONArray(json).let { array -> List(array.length()) { array.getString(it) } } }
                .map { SnapshotState(it, null) }
                .getOrElse { SnapshotState(emptyList(), SaveStatus.RECOVERED) }
        }

    @JvmStatic
    fun updateForDate(snapshots: List<String>, date: LocalDate): ArrayList<String> =
        ArrayList((snapshots + date.toString()).distinct().sortedDescending().take(7))
}

class SnapshotStore(context: Context) {
    @JvmField
    val preferences = context.getSharedPreferences("recent_snapshots", Context.MODE_PRIVATE)!!

    suspend fun refresh(date: LocalDate): SnapshotResult = withContext(Dispatchers.IO) { CoroutineTask(this@SnapshotStore, date, null, 7).runInScope() }

    companion object {
        @JvmStatic
        fun save(store: SnapshotStore, snapshots: List<String>): Boolean =
            store.preferences.edit().putString("recent_snapshots", JSONArray(snapshots).toString()).commit()
    }
}

/** The daily limit in minutes that the limit screen edits; null is no limit. */
class LimitController {
    val limitMinutes = MutableStateFlow<Int?>(null)

    fun update(value: Int?) {
        limitMinutes.value = value
    }

    fun request(scope: CoroutineScope, request: LimitRequest): Job =
        scope.launch { CoroutineTask(this@LimitController, request, null, 8).runInScope<Unit>() }
}

class LimitRequest(@JvmField val value: Int?)

data class AppInfo(val packageName: String, val label: String) {
    companion object {
        /** Shows each app of [infos] in [state] as it comes. */
        suspend fun collectInto(infos: Flow<AppInfo>, state: MutableState<AppInfo?>) =
            infos.collect { CoroutineTask(state, null, 9).runOn<Unit>(it) }
    }
}

data class AppSession(val packageName: String, val startedAt: Long) {
    suspend fun showIn(state: MutableState<AppSession?>) = CoroutineTask(this, state, null, 21).runInScope<Unit>()
}

class ReportData(@JvmField val value: String) {
    suspend fun save(store: DataStore<Preferences>) = store.editWith(CoroutineTask(this, null, 12))

    companion object {
        /** Saves [bitmap] as a PNG in the shared pictures. */
        suspend fun saveImage(context: Context, bitmap: Bitmap) {
            withContext(Dispatchers.IO) { CoroutineTask(context, bitmap, null, 20).runInScope<Any?>() }
        }
    }
}

enum class ReportType {
    DAILY,
    WEEKLY,
    ;

    suspend fun save(store: DataStore<Preferences>) = store.editWith(CoroutineTask(this, null, 13))
}

/** The app's language tag, as stored under LIMIT_STATE. */
class LimitState(@JvmField val value: String) {
    suspend fun save(store: DataStore<Preferences>) = store.editWith(CoroutineTask(this, null, 15))

    companion object {
        suspend fun load(store: DataStore<Preferences>): LimitState? = store.data.first()[PreferenceKeys.LIMIT_STATE]?.let(::LimitState)
    }
}

/** The screen the app last showed. */
class ScreenState(@JvmField val value: String) {
    suspend fun save(store: DataStore<Preferences>) = store.editWith(CoroutineTask(this, null, 16))
}

class PaymentResult(val resultStatus: String) {
    companion object {
        suspend fun pay(activity: Activity, orderInfo: String): PaymentResult =
            withContext(Dispatchers.IO) { CoroutineTask(activity, orderInfo, null, 18).runInScope() }
    }
}

/** A slot of a schedule; entries are the slots that can be picked. */
open class TimeWindow(@JvmField val index: Int) {
    /** The first entry of [windows] at or before this one. */
    suspend fun firstEntryUpTo(windows: Flow<TimeWindow>): TimeWindow = windows.first { CoroutineTask(this, null, 5).runOn(it) }
}

class TimeWindowEntry(index: Int) : TimeWindow(index)

object Logger {
    @JvmStatic
    fun warn(message: String) {
        Log.w("App", message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e("App", message)
    }
}

object NotificationHelper {
    private val languageTags = WeakHashMap<MainActivity, String>()

    /** Sets the language of the texts that [activity] posts outside its screens. */
    @JvmStatic
    fun apply(state: LimitState, activity: MainActivity) {
        languageTags[activity] = state.value
    }

    /** A context whose resources are in the language applied to [activity]. */
    @JvmStatic
    fun contextFor(activity: MainActivity): Context {
        val tag = languageTags[activity] ?: return activity
        val configuration = Configuration(activity.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return activity.createConfigurationContext(configuration)
    }
}

class ControllerCallback(@JvmField val controller: MediaController, @JvmField val callback: MediaController.Callback)

/** Syncs the service's callbacks again when a session it follows ends. */
class PlaybackCallback(private val service: MediaAppPlaybackListenerService) : MediaController.Callback() {
    override fun onSessionDestroyed() {
        service.syncActiveSessions()
    }
}
