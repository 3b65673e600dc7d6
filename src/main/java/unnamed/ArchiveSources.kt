package unnamed

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.Uri
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

private fun usageStatsManager(context: Context) =
    context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

/** Reads app usage from the system's usage statistics. */
class UsageStatsReader(private val context: Context) {
    /**
     * Foreground sessions from the event log: a resume opens one for its app and the next pause
     * closes it; a session still open is closed at [end].
     */
    fun events(start: Long, end: Long): List<UsageInterval> {
        val result = ArrayList<UsageInterval>()
        val open = HashMap<String, Long>()
        val events = usageStatsManager(context).queryEvents(start, end) ?: return result
        val event = UsageEvents.Event()
        while (events.getNextEvent(event)) {
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> open.putIfAbsent(event.packageName, event.timeStamp)
                UsageEvents.Event.ACTIVITY_PAUSED ->
                    open.remove(event.packageName)?.let { result.add(UsageInterval(event.packageName, it, event.timeStamp)) }
            }
        }
        open.forEach { (packageName, from) -> result.add(UsageInterval(packageName, from, end)) }
        return result.sortedBy { it.startMillis }
    }

    fun foregroundTimes(start: Long, end: Long): Map<String, Long> = totals(events(start, end))

    fun launchCounts(start: Long, end: Long): Map<String, Int> =
        events(start, end).groupingBy { it.packageName }.eachCount()

    /** Foreground time per app; for encourage goals only sessions of a minute or more count. */
    fun usageByPackage(start: Long, end: Long, type: GoalType): Map<String, Long> =
        totals(events(start, end).filter { type == GoalType.CONTROL || it.endMillis - it.startMillis >= 60000L })

    private fun totals(sessions: List<UsageInterval>): Map<String, Long> =
        sessions.groupBy { it.packageName }.mapValues { (_, list) -> list.sumOf { it.endMillis - it.startMillis } }
}

/** The installed apps. */
class AppSource(private val context: Context) {
    fun apps(): Set<String> = context.packageManager.getInstalledApplications(0).map { it.packageName }.toSet()
}

class SettingsRepository(private val context: Context) {
    /** The hour, 0 to 6, at which a day starts. */
    val dayStartHour: Flow<Int> =
        flow { emit(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("day_start_hour", 0)) }
}

/** Copies the sessions of the last seven days into the database before an archive is built. */
class UsageCollector(private val context: Context, private val database: AppDatabase) {
    suspend fun sync() {
        val now = System.currentTimeMillis()
        database.sessionDao().upsert(UsageStatsReader(context).events(now - 7 * 86400000L, now))
    }
}

/** The limit of a goal of the given type that holds the app on the date. */
class AppStateResolver(private val database: AppDatabase) {
    suspend fun resolve(packageName: String, date: String, type: GoalType?): UsageLimit? =
        type?.let { database.goalDao().limitFor(packageName, date, it) }
}

/**
 * Imports daily step counts from the content providers set as the primary and secondary sources
 * in the "sources" preferences. A provider answers rows of (date, steps) for a date range.
 */
class SourceLoader(private val context: Context, private val database: AppDatabase) {
    private val preferences get() = context.getSharedPreferences("sources", Context.MODE_PRIVATE)

    fun checkStatus(): SourceStatus =
        SourceStatus(
            preferences.getBoolean("enabled", false),
            preferences.getString("primary", null) != null,
            preferences.getString("secondary", null) != null,
        )

    suspend fun backfill(days: Long): Result<SyncSummary> {
        val end = LocalDate.now()
        return import(end.minusDays(days - 1), end)
    }

    suspend fun archiveDay(date: LocalDate): Result<Unit> = import(date, date).map { }

    private suspend fun import(start: LocalDate, end: LocalDate): Result<SyncSummary> =
        runCatching {
            // The primary source wins for a date that both sources answer.
            val steps = LinkedHashMap<String, Int>()
            for (key in listOf("secondary", "primary")) {
                val uri = preferences.getString(key, null) ?: continue
                val cursor = context.contentResolver.query(
                    Uri.parse(uri), arrayOf("date", "steps"), "date >= ? AND date <= ?",
                    arrayOf(start.toString(), end.toString()), null,
                ) ?: throw SourceUnavailableException("The $key source $uri does not answer.")
                cursor.use { while (it.moveToNext()) steps[it.getString(0)] = it.getInt(1) }
            }
            var added = 0
            var updated = 0
            val stepDao = database.stepDao()
            for ((date, count) in steps) {
                val stored = stepDao.get(date)
                if (stored?.steps == count) continue
                if (stored == null) added++ else updated++
                stepDao.upsert(StepRecord(date, count))
            }
            SyncSummary(added, updated, start, end)
        }
}

/** The number of app icons cached on disk. */
class IconCache(private val context: Context) {
    val countFlow: Flow<Int> = flow { emit(File(context.cacheDir, "icons").list()?.size ?: 0) }
}

/** The apps the user hid, and when each app was last used; one archive runs at a time through it. */
class AppCatalog private constructor(private val context: Context) {
    suspend fun <T> runExclusive(block: suspend () -> T): T = mutex.withLock { block() }

    fun snapshot(): AppSnapshot {
        val hidden = context.getSharedPreferences("app_catalog", Context.MODE_PRIVATE).getStringSet("hidden", null).orEmpty()
        val lastUsed = usageStatsManager(context)
            .queryAndAggregateUsageStats(0L, System.currentTimeMillis())
            .mapValues { it.value.lastTimeUsed }
        return AppSnapshot(hidden, lastUsed)
    }

    class AppSnapshot(private val hidden: Set<String>, private val lastUsed: Map<String, Long>) {
        fun isHidden(packageName: String) = packageName in hidden

        fun lastUsed(packageName: String) = lastUsed[packageName] ?: 0L
    }

    companion object {
        /** Shared by every instance, so runs are exclusive across the process. */
        private val mutex = Mutex()

        fun getInstance(context: Context) = AppCatalog(context.applicationContext)
    }
}

/** The apps left out of usage totals, and when each app was installed. */
class AppFilterRepository private constructor(private val context: Context) {
    fun loadFilter(): AppFilter =
        AppFilter(context.getSharedPreferences("app_filter", Context.MODE_PRIVATE).getStringSet("excluded", null).orEmpty()) {
            runCatching { context.packageManager.getPackageInfo(it, 0).firstInstallTime }.getOrDefault(0L)
        }

    class AppFilter(val excluded: Set<String>, private val installedAt: (String) -> Long) {
        fun isExcluded(packageName: String) = packageName in excluded

        fun sinceMillis(packageName: String) = installedAt(packageName)
    }

    companion object {
        fun getInstance(context: Context) = AppFilterRepository(context.applicationContext)
    }
}

object UsageRules {
    suspend fun awaitValue(value: Flow<Int>): Int = value.first()

    /** Used apps that are neither known already nor excluded. */
    fun trackedPackages(used: Set<String>, seen: Set<String>, excluded: Set<String>): Set<String> = used - seen - excluded
}

object DayBounds {
    /** The next day's start; the start hour is clamped to 0..6. */
    fun endOfDay(day: LocalDate, zone: ZoneId, dayStartHour: Int): Long =
        day.plusDays(1).atTime(dayStartHour.coerceIn(0, 6), 0).atZone(zone).toInstant().toEpochMilli()

    /** The end of the day, or now while the day runs. */
    fun cappedEnd(day: LocalDate, zone: ZoneId, dayStartHour: Int): Long =
        min(endOfDay(day, zone, dayStartHour), System.currentTimeMillis())
}

object PeriodDates {
    /** The day, the Monday of its ISO week, or the first of its month. */
    fun startOf(day: LocalDate, period: GoalPeriod): LocalDate =
        when (period) {
            GoalPeriod.DAILY -> day
            GoalPeriod.WEEKLY -> day.minusDays((day.dayOfWeek.value - 1).toLong())
            GoalPeriod.MONTHLY -> day.withDayOfMonth(1)
        }
}

object UsageMath {
    /** Splits [points] over [packages] by usage, or evenly when none was used. */
    fun splitPoints(points: Double, packages: List<String>, usageByPackage: Map<String, Long>): Map<String, Double> {
        val total = packages.sumOf { usageByPackage[it] ?: 0L }
        return packages.associateWith {
            if (total > 0L) points * (usageByPackage[it] ?: 0L) / total else points / packages.size
        }
    }

    /** Sessions clipped to [start, end): their count, first and last use, and usage per hour from [start]. */
    fun sessionStats(start: Long, end: Long, events: List<UsageInterval>): AppUsageSummary {
        val hourly = LongArray(24)
        val clipped = events.map { max(it.startMillis, start) to min(it.endMillis, end) }.filter { (from, to) -> to > from }
        for ((from, to) in clipped) {
            for (hour in ((from - start) / 3600000L).toInt().coerceIn(0, 23)..((to - 1 - start) / 3600000L).toInt().coerceIn(0, 23)) {
                hourly[hour] += overlapMillis(from, to, start + hour * 3600000L, start + (hour + 1) * 3600000L)
            }
        }
        return AppUsageSummary(hourly, clipped.size, clipped.minOfOrNull { it.first }, clipped.maxOfOrNull { it.second })
    }
}

class Score(
    val score: Int,
    val maxScore: Int,
    val ratio: Double,
    val controlPassed: Boolean,
    val encouragePassed: Boolean,
    val allPassed: Boolean,
    val multiplier: Double,
) {
    fun isComplete() = maxScore > 0 && score == maxScore
}

object Scoring {
    /** One point per goal met; a day with every goal met and points earned counts double. */
    fun evaluate(summaries: List<GoalArchive>, pointsTotal: Double): Score {
        val met = summaries.count { it.completed }
        val controlPassed = summaries.filter { it.type == GoalType.CONTROL }.all { it.completed }
        val encouragePassed = summaries.filter { it.type == GoalType.ENCOURAGE }.all { it.completed }
        val allPassed = summaries.isNotEmpty() && controlPassed && encouragePassed
        return Score(
            met, summaries.size, if (summaries.isEmpty()) 0.0 else met.toDouble() / summaries.size,
            controlPassed, encouragePassed, allPassed, if (allPassed && pointsTotal > 0.0) 2.0 else 1.0,
        )
    }
}

fun newRecordId(): String = UUID.randomUUID().toString()

/**
 * The day's goals with their installed apps: the rules in force during [dayStart, dayEnd) and
 * the apps added for the date alone.
 */
fun loadGoals(
    apps: Set<String>,
    rules: List<*>,
    dailyGoals: List<Goal>,
    rowsByPackage: Map<String, List<DailyGoalApp>>,
    dayStart: Long,
    dayEnd: Long,
): List<Goal> =
    dailyGoals.map { goal ->
        val fromRules = rules.filterIsInstance<GoalRule>()
            .filter { it.goalId == goal.id && it.createdAt < dayEnd && (it.removedAt ?: Long.MAX_VALUE) > dayStart }
            .map { it.packageName }
        val forDate = rowsByPackage.filterValues { rows -> rows.any { it.goalId == goal.id } }.keys
        goal.also { it.packages = (fromRules + forDate).filter { it in apps }.distinct() }
    }

/** A rebuilt app row: it ranks apps by launches and shares out the goal's points. */
fun buildAppRow(
    dateKey: String,
    packageName: String,
    label: String,
    summary: GoalArchive?,
    sessions: AppUsageSummary,
    usage: Long,
    launches: Int,
    points: Double,
    appState: UsageLimit?,
    now: Long,
): AppDayArchive =
    ArchiveRepository.buildAppArchive(
        dateKey, packageName, label, summary?.let { AppGroupInfo(it.goalId, it.name, null, it.icon, false) },
        sessions, usage, launches, points, appState, now,
    )

/** An effect's JSON parameters; missing ones read as 0. */
fun parseEffectParams(params: String?): EffectParams {
    val json = params?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    return EffectParams(json.optInt("extraMinutes", 0), json.optDouble("multiplier", 0.0))
}

/** Points for the whole minutes of [usageMs]. */
fun pointsForUsage(usageMs: Long, pointsPerMinute: Double): Double = (usageMs / 60000L) * pointsPerMinute

fun pointsForMinutes(pointsPerMinute: Double, minutes: Int): Double = minutes * pointsPerMinute

/** The part of [start, end) that falls in [bucketStart, bucketEnd). */
fun overlapMillis(start: Long, end: Long, bucketStart: Long, bucketEnd: Long): Long =
    (min(end, bucketEnd) - max(start, bucketStart)).coerceAtLeast(0L)
