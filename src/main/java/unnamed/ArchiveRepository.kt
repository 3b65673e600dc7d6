/*
 * Builds and stores per-day usage archives, and tracks the state of each archiving run.
 * rebuildArchive checks usage access, reads system usage, goals, effects and the points ledger,
 * and turns them into goal summaries, app rows, five-minute usage buckets and missing ledger
 * entries. It then writes all of them in one Room transaction. logUsage wraps a rebuild: it writes
 * a PENDING state row first, then a final row with the result, or a failure row before rethrowing.
 * The companion mutex is shared by every instance and serializes runLockedQuery with
 * runInTransaction, while the remaining methods are reads or Flows over single tables.
 */
package unnamed

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.room.withTransaction
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.Serializable
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pairs a nullable EventInsights value with TrendData, which is always present.
 */
data class EventInsightAndTrendBundle(
    val eventInsights: EventInsights?,
    val trendData: TrendData
)

class ArchiveRepository(
    private val context: Context,
    internal val database: AppDatabase,
) {
    /**
     * Every DAO and helper below is created once per repository from the same context and
     * database, so all reads and writes of one instance go through one AppDatabase.
     */
    private val packageManager = context.packageManager
    private val ruleSource = database.ruleDao()
    private val settingsStore = database.settingsDao()
    private val archiveDao = database.archiveDao()
    private val groupArchiveDao = database.groupArchiveDao()
    private val dailyAppArchiveDao = database.dailyAppArchiveDao()
    private val archiveCache = database.archiveCacheDao()
    private val contentStore = database.contentDao()
    private val aggregator = IconCache(context)
    private val usageFetcher = UsageCollector(context, database)
    private val archiveProvider = SourceLoader(context, database)
    private val usageStats = UsageStatsReader(context)
    private val appSource = AppSource(context)
    private val appRowDao = database.appRowDao()
    private val goalDao = database.goalDao()
    private val pointsDao = database.pointsDao()
    private val sessionDao = database.sessionDao()
    private val effectDao = database.effectDao()
    private val settings = SettingsRepository(context)
    private val appStateResolver = AppStateResolver(database)

    /**
     * Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all return
     * false.
     */
    fun hasUsageStatsPermission(): Boolean {
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName,
                )
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName,
                )
            }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Collects the packages that own at least one MAIN/LAUNCHER activity, as the package manager
     * reports them.
     */
    private fun launcherPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfos =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentActivities(intent, 0)
            }
        // Entries without activityInfo, or with a blank package name, are dropped. The set
        // collapses apps that have several launcher activities into one entry.
        return resolveInfos
            .asSequence()
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * Observes the cache entry stored under the fixed key "main".
     */
    fun observeDailyArchiveState() =
        archiveCache.observe("main")

    /**
     * When generationCount is null, the stored count plus one is used: a stored 3 gives 4, and no
     * row gives 1. firstSeenAt, sourceLabel and arkSessionCount carry over from current, or from
     * the stored row when current is null, with defaults 0, "UNKNOWN" and 0. logUsage's failure
     * path calls this with the exception class name as summary and its message as category.
     */
    suspend fun upsertDailyState(
        date: LocalDate,
        source: ArchiveTrigger,
        itemCount: Int,
        status: ArchiveStatus,
        summary: String?,
        category: String?,
        totalDurationMillis: Long,
        generationCount: Int?,
        current: DailyArchiveState?,
    ) {
        // The ISO date string, such as 2024-03-07, is the row key shared with logUsage.
        val recordDate = date.toString()
        val existing = current ?: contentStore.get(recordDate)
        val nextGenerationCount = generationCount ?: ((existing?.generationCount ?: 0) + 1)
        contentStore.upsert(
            DailyArchiveState(
                recordDate,
                status,
                nextGenerationCount,
                source.name,
                totalDurationMillis,
                existing?.firstSeenAt ?: 0L,
                summary,
                category,
                existing?.sourceLabel ?: "UNKNOWN",
                itemCount,
                zoneId().id,
                existing?.arkSessionCount ?: 0,
                System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Archives one day through the source loader on the IO dispatcher while holding the companion
     * mutex. That mutex also guards runInTransaction in every instance.
     */
    suspend fun runLockedQuery(date: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // A date string that is not ISO yyyy-MM-dd throws here, and so does a failed
                // archive; withLock still releases the lock.
                refreshDay(LocalDate.parse(date)).getOrThrow()
            }
        }
    }

    // Walks the updated date range and logs an update event for every already archived day.
    suspend fun logDateEvents(
        event: SyncSummary?,
        requestedStart: LocalDate?,
        requestedEnd: LocalDate?,
    ) {
        // Nothing was added or updated, so no archived day needs refreshing.
        if (event == null || (event.addedCount <= 0 && event.updatedCount <= 0)) return

        // Only days that already have an archive row are re-logged, and the hash set keeps each
        // lookup constant time.
        val existingDates = archiveDao.allDates().toHashSet()
        // The first value emitted by countFlow is read once and passed to every logUsage call as
        // its attempt argument.
        val count = aggregator.countFlow.first()
        var date = event.startDate
        // The walk runs from event.startDate to the earlier of event.endDate and requestedEnd.
        // With event days 1 to 10 and a request for days 3 to 5, only days 3, 4 and 5 are visited
        // and logged.
        while (!date.isAfter(event.endDate) && (requestedEnd == null || !date.isAfter(requestedEnd))) {
            val dateString = date.toString()
            if ((requestedStart == null || !date.isBefore(requestedStart)) && existingDates.contains(dateString)) {
                // A failure on one day is swallowed here, so the remaining days still run.
                // logUsage has already stored the failure state before it rethrows.
                runCatching {
                    logUsage(
                        date,
                        ArchiveTrigger.SPECIAL_SOURCE_UPDATED,
                        "EVENT_SESSIONS_SPECIAL_SOURCE_UPDATED",
                        count,
                        ArchiveStatus.COMPLETE,
                        null,
                    )
                }
            }
            date = date.plusDays(1)
        }
    }

    /**
     * A failing status check becomes an outcome carrying the error. A disabled source, or one with
     * neither primary nor secondary data, returns an empty outcome without calling backfill.
     */
    private suspend fun backfillRecent(): SyncOutcome {
        val status =
            runCatching { archiveProvider.checkStatus() }
                .getOrElse { return SyncOutcome(error = it) }
        if (!status.enabled || (!status.hasPrimary && !status.hasSecondary)) return SyncOutcome()
        // The Result of backfill(90L) is split into its value and its exception, and at most one
        // of the two is non-null.
        val result = archiveProvider.backfill(90L)
        return SyncOutcome(result.getOrNull(), result.exceptionOrNull())
    }

    /**
     * Same gate as backfillRecent, but a disabled or empty source counts as success, so callers
     * see nothing to do rather than an error.
     */
    private suspend fun refreshDay(date: LocalDate): Result<Unit> {
        val status =
            runCatching { archiveProvider.checkStatus() }
                .getOrElse { return Result.failure(it) }
        if (!status.enabled || (!status.hasPrimary && !status.hasSecondary)) return Result.success(Unit)
        return archiveProvider.archiveDay(date)
    }

    /**
     * The filter is reloaded from AppFilterRepository on every call.
     */
    private fun excludedPackages(): Set<String> = AppFilterRepository.getInstance(context).loadFilter().excluded

    /**
     * A failed lookup, such as a package that is no longer installed, or a blank label falls back
     * to the package name itself.
     */
    private fun appLabel(packageName: String): String =
        runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(packageName, 0),
            ).toString()
        }.getOrDefault(packageName)
            .takeIf(String::isNotBlank) ?: packageName

    /**
     * Rebuilds the archive of [day] from the system usage statistics, the goals and the
     * points ledger, and stores it in one transaction.
     */
    suspend fun rebuildArchive(day: LocalDate) {
        // The check runs before any work, so nothing is read or written without usage access. The
        // exception carries code 0.
        if (!hasUsageStatsPermission()) {
            throw UsageArchiveException("Usage access is not granted.", 0)
        }
        // The collector sync runs before the day's rows and goals are read below.
        usageFetcher.sync()
        val dayStartHour = UsageRules.awaitValue(settings.dayStartHour).toInt()
        val dateKey = day.toString()
        val zone = zoneId()
        // The day-start hour is clamped to 0 through 6. A setting of 4 starts the day at 04:00
        // local time, and a setting of 9 starts it at 06:00.
        val dayStart = day.atTime(dayStartHour.coerceIn(0, 6), 0)
            .atZone(zone).toInstant().toEpochMilli()
        val dayEnd = DayBounds.endOfDay(day, zoneId(), dayStartHour)
        // All usage queries below stop at queryEnd. dayEnd is used for goal bounds, ledger
        // timestamps and the stored archive.
        val queryEnd = DayBounds.cappedEnd(day, zoneId(), dayStartHour)
        val apps = appSource.apps()
        val rules = performBlocking(ruleSource.db, true, false, RowMappers<List<*>>(14))
        val dailyGoals = goalDao.forDate(dateKey)
        // Rows with a null package name are grouped under the empty string.
        val rowsByPackage = appRowDao.forDate(dateKey).groupBy { it.packageName ?: "" }

        val now = System.currentTimeMillis()
        // Each goal type gets its own per-package usage map for the day window, and goals read the
        // map that matches their type.
        val usageByType = mapOf(
            GoalType.CONTROL to usageStats.usageByPackage(dayStart, queryEnd, GoalType.CONTROL),
            GoalType.ENCOURAGE to usageStats.usageByPackage(dayStart, queryEnd, GoalType.ENCOURAGE),
        )
        val foregroundTimes = usageStats.foregroundTimes(dayStart, queryEnd)
        val launchCounts = usageStats.launchCounts(dayStart, queryEnd)

        val seenPackages = (rules.asSequence().map(RowMappers<String>(19)) +
            rowsByPackage.values.asSequence().flatten().map(RowMappers<String>(20)))
            .distinct()
            .toSet()
        val excluded = excludedPackages()
        // Only apps in the foreground for at least a minute count as used.
        val significantUsage = foregroundTimes.filter { it.value >= 60000L }
        // UsageRules decides which packages are tracked without a goal, from those with a minute
        // or more of use, the packages already seen and the excluded set.
        val trackedPackages = UsageRules.trackedPackages(significantUsage.keys, seenPackages, excluded)
        // Every package from rules, stored rows or tracking gets a label and usage buckets.
        val reportedPackages = seenPackages + trackedPackages

        val events = usageStats.events(dayStart, queryEnd)
        val eventsByPackage = events.groupBy { it.packageName }
        // The day counts as empty only when foreground times, launch counts and the event list all
        // show nothing.
        val noUsage = foregroundTimes.values.none { it > 0L } &&
            launchCounts.values.none { it > 0 } &&
            events.isEmpty()
        if (noUsage) {
            // An empty event history is only trusted when the system aggregate agrees.
            val systemTotal = getTotalForegroundTime(dayStart, queryEnd)
            // A null aggregate, meaning the system query failed, is treated as no evidence, so an
            // empty day still gets archived.
            if (systemTotal != null && systemTotal > 0L) {
                throw UsageArchiveException(
                    "Usage event history is empty while the system aggregate still contains usage for $dateKey."
                )
            }
        }

        val labels = reportedPackages.asSequence().associateWith { appLabel(it) }
        val goals = loadGoals(apps, rules, dailyGoals, rowsByPackage, dayStart, dayEnd)

        // Usage from the start of each goal's period up to the end of the day.
        val periodUsage = goals.map { goal ->
            val periodStart = when (goal.period.ordinal) {
                0 -> day
                1 -> day.minusDays((day.dayOfWeek.value - 1).toLong())
                2 -> day.withDayOfMonth(1)
                else -> throw NoWhenBranchMatchedException()
            }
            // Pairs are deduplicated, so goals sharing a period start and a type share one usage
            // query.
            periodStart to goal.type
        }.distinct().associateWith { (periodStart, type) ->
            val periodStartMillis = periodStart.atTime(dayStartHour.coerceIn(0, 6), 0)
                .atZone(zoneId()).toInstant().toEpochMilli()
            usageStats.usageByPackage(periodStartMillis, queryEnd, type)
        }

        // Usage from the start of each goal's period up to the start of this day.
        val priorUsage = goals.map { goal ->
            val periodStart = when (goal.period.ordinal) {
                0 -> day
                1 -> day.minusDays((day.dayOfWeek.value - 1).toLong())
                2 -> day.withDayOfMonth(1)
                else -> throw NoWhenBranchMatchedException()
            }
            periodStart to goal.type
        }.distinct().associateWith { (periodStart, type) ->
            val periodStartMillis = periodStart.atTime(dayStartHour.coerceIn(0, 6), 0)
                .atZone(zoneId()).toInstant().toEpochMilli()
            // Daily goals, weekly goals on a Monday and monthly goals on the 1st all have
            // periodStartMillis equal to dayStart, so they get no prior usage.
            if (periodStartMillis < dayStart) {
                usageStats.usageByPackage(periodStartMillis, dayStart, type)
            } else {
                emptyMap()
            }
        }

        // The goal's list index becomes its sort key. The value from GoalQueries fills
        // buildSummary's last parameter, and eventsByPackage is passed as the session intervals.
        val goalResults = goals.mapIndexed { index, goal ->
            val todayUsage = usageByType[goal.type] ?: emptyMap()
            // The key must equal one built above. If PeriodDates.startOf gives a different date,
            // the lookup falls back to an empty map.
            val usageInPeriod = periodUsage[PeriodDates.startOf(day, goal.period) to goal.type] ?: emptyMap()
            val usageBeforeToday = priorUsage[PeriodDates.startOf(day, goal.period) to goal.type] ?: emptyMap()
            val goalId = goal.id
            val progressCount = performSuspending(goalDao.db, true, false, GoalQueries(0, dateKey, goalId))
            buildSummary(
                dateKey, goal, dayStart, dayEnd, queryEnd, now, index,
                todayUsage, usageInPeriod, usageBeforeToday, eventsByPackage, progressCount
            )
        }

        val summaries = goalResults.map { it.summary }
        val goalPackages = goalResults.flatMap { it.packages }
        val goalRows = goalResults.flatMap { result ->
            val packages = result.packages
            // UsageMath divides the goal's points among its packages, and any package missing from
            // the result gets 0.0.
            val pointShares = UsageMath.splitPoints(result.summary.points, packages, result.usageByPackage)
            // A package listed in several goals gets one row per goal.
            packages.map { packageName ->
                val packageEvents = eventsByPackage[packageName]
                val sessions = UsageMath.sessionStats(dayStart, queryEnd, packageEvents ?: emptyList())
                val label = labels[packageName] ?: packageName
                val summary = result.summary
                val usage = result.usageByPackage[packageName] ?: 0L
                val launches = launchCounts[packageName] ?: 0
                val points = pointShares[packageName] ?: 0.0
                val appState = appStateResolver.resolve(packageName, dateKey, result.summary.type)
                buildAppRow(dateKey, packageName, label, summary, sessions, usage, launches, points, appState, now)
            }
        }
        // Tracked packages get rows with no goal summary and zero points, using plain foreground
        // time instead of goal-typed usage.
        val trackedRows = trackedPackages.map { packageName ->
            val packageEvents = eventsByPackage[packageName]
            val sessions = UsageMath.sessionStats(dayStart, queryEnd, packageEvents ?: emptyList())
            val label = labels[packageName] ?: packageName
            val usage = foregroundTimes[packageName] ?: 0L
            val launches = launchCounts[packageName] ?: 0
            val appState = appStateResolver.resolve(packageName, dateKey, null)
            buildAppRow(dateKey, packageName, label, null, sessions, usage, launches, 0.0, appState, now)
        }
        val appRows = goalRows + trackedRows
        // Buckets cover every reported package, whether or not it belongs to a goal.
        val otherRows = bucketUsage(dateKey, reportedPackages, eventsByPackage, dayStart, queryEnd)

        // Ledger entries for points that were earned but never booked.
        val earningSummaries = summaries.filter { it.type == GoalType.ENCOURAGE && it.points > 0.0 }
        // Any shortfall above 0.0001 is booked. A summary of 12.5 points against 10 already earned
        // yields a 2.5-point entry, keyed "archive-earn:date:goalId".
        val reconciliation = earningSummaries.mapNotNull { summary ->
            val alreadyEarned = pointsDao.earnedFor(dateKey, summary.goalId).toDouble()
            val missing = summary.points - alreadyEarned
            if (missing > 0.0001) {
                PointsEntry(
                    newRecordId(), dayEnd, dateKey, PointsSource.USAGE_EARN, missing,
                    summary.goalId, summary.name, null, null,
                    "archive-earn:$dateKey:${summary.goalId}", null, null, null, null,
                    "Daily archive earned points reconciliation", now
                )
            } else {
                null
            }
        }

        val earnedPoints = summaries.sumOf { it.points }
        // The total is the ledger total plus the points of every summary, including the control
        // goals' ledger-derived points.
        val pointsTotal = pointsDao.totalFor(dateKey).toDouble() + earnedPoints
        val recordedPoints = performSuspending(pointsDao.db, true, false, PointsQueries(3, dateKey)).toDouble()
        val score = Scoring.evaluate(summaries, pointsTotal)

        val controlPackages = goals.filter { it.type == GoalType.CONTROL }.flatMap { it.packages }.distinct()
        val encouragePackages = goals.filter { it.type == GoalType.ENCOURAGE }.flatMap { it.packages }.distinct()
        val archiveId = newRecordId()
        // Each distinct package counts once, even when several goals list it.
        val controlUsage = controlPackages.sumOf { usageByType[GoalType.CONTROL]?.get(it) ?: 0L }
        val encourageUsage = encouragePackages.sumOf { usageByType[GoalType.ENCOURAGE]?.get(it) ?: 0L }
        val totalUsage = foregroundTimes.values.sum()
        // Only daily control goals add to the day's limit. Weekly and monthly limits are left out.
        val dailyLimit = summaries
            .filter { it.type == GoalType.CONTROL && it.period == GoalPeriod.DAILY }
            .sumOf { it.limitMillis }
        // 300000 ms is five minutes, so a control goal used for five minutes or less is not
        // counted.
        val overFiveMinutes = summaries.count { it.type == GoalType.CONTROL && it.usageMillis > 300000L }
        val goalCount = performSuspending(goalDao.db, true, false, GoalCountQueries(2, dateKey)).toInt()
        val controlCompleted = summaries.count { it.type == GoalType.CONTROL && it.completed }
        val encourageCompleted = summaries.count { it.type == GoalType.ENCOURAGE && it.completed }
        val pointsDifference = pointsTotal - recordedPoints
        val sessionCount = performSuspending(sessionDao.db, true, false, SessionQueries(dayStart, queryEnd, 2)).toInt()

        val archive = DailyArchive(
            archiveId, dateKey, dayStart, dayEnd, controlUsage, encourageUsage, totalUsage, dailyLimit,
            overFiveMinutes, goalCount, controlCompleted, encourageCompleted,
            pointsTotal, recordedPoints, pointsDifference, sessionCount,
            score.score, score.maxScore, score.ratio, score.controlPassed, score.encouragePassed,
            score.allPassed, score.multiplier, score.isComplete(), 4, now, now
        )
        // Access is checked again after the long computation, just before anything is written.
        if (!hasUsageStatsPermission()) {
            throw UsageArchiveException("Usage access is not granted.", 0)
        }
        val existing = archiveDao.find(dateKey)
        // A stored archive with 3,600,000 ms of total usage and a new result of all zeros throws
        // here, and the stored row stays as it was.
        val hadUsage = existing != null &&
            (existing.totalUsageMillis > 0L || existing.controlUsageMillis > 0L || existing.encourageUsageMillis > 0L)
        val isEmpty = archive.totalUsageMillis == 0L &&
            archive.controlUsageMillis == 0L &&
            archive.encourageUsageMillis == 0L
        if (hadUsage && isEmpty) {
            throw UsageArchiveException(
                "Refusing to replace the existing non-zero archive with an empty result for $dateKey."
            )
        }
        // The ledger entries, rows, buckets, summaries and archive are written together, so a
        // failure inside the transaction leaves none of them stored.
        database.withTransaction(
            ArchiveWriter(
                reconciliation, this, dateKey, appRows, otherRows, events, summaries,
                goalPackages, archive, reportedPackages, dayStart, queryEnd, null
            )
        )
    }

    /**
     * Wraps rebuildArchive with run-state rows for date. It writes PENDING first, then the given
     * status on success, or FAILED or SOURCE_UNAVAILABLE on failure before rethrowing.
     */
    suspend fun logUsage(date: LocalDate, type: ArchiveTrigger, source: String, attempt: Int, status: ArchiveStatus, error: Throwable?) {
        val id = date.toString()
        val snapshot = contentStore.get(id)

        // now is reused as the start time in every row written for this run.
        val now = System.currentTimeMillis()
        // Mark the run as pending before doing the work.
        contentStore.upsert(
            DailyArchiveState(
                id,
                ArchiveStatus.PENDING,
                (snapshot?.generationCount ?: 0) + 1,
                type.name,
                now,
                snapshot?.firstSeenAt ?: 0L,
                "",
                "",
                snapshot?.sourceLabel ?: "UNKNOWN",
                attempt,
                zoneId().id,
                snapshot?.arkSessionCount ?: 0,
                now,
            ),
        )
        // AppCatalog's runExclusive wraps the rebuild. The pending and success rows both write the
        // snapshot's generation plus one, so a successful run raises it by one, not two.
        try {
            AppCatalog.getInstance(context).runExclusive { rebuildArchive(date) }

            val finishedAt = System.currentTimeMillis()
            contentStore.upsert(
                DailyArchiveState(
                    id,
                    status,
                    (snapshot?.generationCount ?: 0) + 1,
                    type.name,
                    now,
                    finishedAt,
                    error?.javaClass?.simpleName ?: "",
                    error?.message ?: "",
                    source,
                    attempt,
                    zoneId().id,
                    (snapshot?.arkSessionCount ?: 0) + 1,
                    finishedAt,
                ),
            )
        } catch (t: Throwable) {
            // SourceUnavailableException is recorded separately from other failures. The exception
            // is rethrown so callers such as logDateEvents decide what happens next.
            val failedStatus = if (t is SourceUnavailableException) ArchiveStatus.SOURCE_UNAVAILABLE else ArchiveStatus.FAILED
            upsertDailyState(date, type, attempt, failedStatus, t.javaClass.simpleName, t.message ?: "", now, (snapshot?.generationCount ?: 0) + 1, snapshot)
            throw t
        }
    }

    /**
     * Merges stored rows and stats by id, with stat values winning over row values. The method
     * drops entries whose packages are all hidden or unused, then sorts the rest by count, highest
     * first.
     */
    suspend fun aggregateUsage(
        rows: List<AppRow>,
        canonical: List<PackageLink>,
        stats: List<AppStat>,
        allEvents: Map<String, List<PackageLink>>,
        start: Long,
        end: Long,
    ): List<UsageSummary> {
        val rowsById = rows.associateBy { it.id }
        val statsById = stats.associateBy { it.id }
        val summaries = ArrayList<UsageSummary>()
        // Ids come from rows first, then from stats not already seen. Only the later sort changes
        // this order.
        for (id in (rows.map { it.id } + stats.map { it.id }).distinct()) {
            val row = rowsById[id]
            val stat = statsById[id]
            if (row == null && stat == null) continue
            // Packages from events linked to the id take priority over the canonical list.
            val linked = allEvents[id]?.map { it.packageName }?.distinct() ?: emptyList()
            // Packages from the canonical list are only used when no events are linked to this id.
            var packages = canonical.asSequence()
                .filter { it.ownerId == id }
                .map { it.packageName }
                .distinct()
                .toList()
            if (linked.isNotEmpty()) {
                packages = linked
            }
            val apps = AppCatalog.getInstance(context).snapshot()
            // A package is kept only when the catalog snapshot does not hide it and its last use
            // is before end.
            val events = packages.filter { !apps.isHidden(it) && apps.lastUsed(it) < end }
            // Entries whose packages were all filtered out are dropped, except for step tracking.
            if (packages.isNotEmpty() && events.isEmpty() && (stat?.kind ?: row?.kind) != TrackingKind.STEPS) continue
            // A stat's own count is used when present. Otherwise the settings store counts within
            // [start, end].
            val count = stat?.count ?: settingsStore.count(id, start, end)
            summaries.add(
                UsageSummary(
                    id,
                    stat?.name ?: (row ?: continue).name,
                    stat?.category ?: (row ?: continue).category,
                    stat?.icon ?: (row ?: continue).icon,
                    stat?.color ?: (row ?: continue).color,
                    count,
                    stat?.weight ?: row?.weight ?: 0.0,
                    stat?.kind ?: row?.kind ?: TrackingKind.APP_USAGE,
                    stat?.dailyGoal ?: row?.dailyGoal ?: 8_000,
                    stat?.schedule ?: row?.schedule ?: Schedule(),
                    stat?.enabled ?: row?.enabled ?: false,
                    stat?.interval ?: row?.interval ?: 10,
                    events,
                    stat?.position ?: row?.position ?: 0,
                ),
            )
        }
        // The sort is stable, so entries with equal counts keep the id order built above.
        return summaries.sortedWith(compareByDescending { it.count })
    }

    /**
     * Computes one goal's day result: its limit with effects applied, whether the goal was met,
     * points including any double-points share, the effect usage logs and the GoalArchive row. The
     * usage maps are summed over the goal's packages, and session intervals are used only to split
     * usage around a boost start.
     */
    suspend fun buildSummary(
        summaryDate: String,
        policy: Goal,
        startMillis: Long,
        endMillis: Long,
        usageUntilMillis: Long,
        createdAt: Long,
        sortKey: Int,
        usageByPkg: Map<String, Long>,
        effectiveUsageByPkg: Map<String, Long>,
        previousEffectiveUsageByPkg: Map<String, Long>,
        sessionsByPkg: Map<String, List<UsageInterval>>,
        maxArchiveDays: Int
    ): ArchiveSummary {
        val usagePackages = policy.packages
        // Encouraging step vows are judged by the day's step count instead of by usage.
        val countsSteps = policy.type == GoalType.ENCOURAGE && policy.metric == TrackingMetric.STEPS
        // Steps are read only for encouraging step goals. Every other goal uses 0.
        val stepCount = if (countsSteps) {
            val stepDao = database.stepDao()
            val stepRecord = performSuspending(stepDao.db, true, false, StringQueryBlock(18, summaryDate))
            stepRecord?.steps ?: 0
        } else {
            0
        }
        // Today's raw total comes from usageByPkg, while the effective figures come from the
        // period maps, which reach back to the goal's period start.
        val todayTotalUsageMs = usagePackages.sumOf { usageByPkg[it] ?: 0L }
        val todayEffectiveUsageMs = usagePackages.sumOf { effectiveUsageByPkg[it] ?: 0L }
        val previousEffectiveUsageMs = usagePackages.sumOf { previousEffectiveUsageByPkg[it] ?: 0L }

        val effects = performSuspending(
            effectDao.db, true, false, EffectQueryBlock(policy.id, summaryDate, effectDao, 0)
        )

        val bonusMinutes = policy.bonusMinutes
        val policyId = policy.id
        val name = policy.name
        val limitMinutes = policy.limitMinutes
        val pointsPerMinute = policy.pointsPerMinute
        val mode = policy.type

        // TIME_ADD and EMERGENCY_UNLOCK both extend the limit, and their extraMinutes add up.
        val timeEffects = effects.filter { it.type == EffectType.TIME_ADD || it.type == EffectType.EMERGENCY_UNLOCK }
        val extraMinutes = timeEffects.sumOf { parseEffectParams(it.params).extraMinutes }
        // Any PERIOD_PASS effect waives the limit, whatever its status. Double points, by
        // contrast, needs an ACTIVE effect.
        val periodPassActive = effects.any { it.type == EffectType.PERIOD_PASS }
        val doublePointsEffect = effects.firstOrNull {
            it.type == EffectType.DOUBLE_POINTS_DAY && it.status == EffectStatus.ACTIVE
        }
        val parsedMultiplier = parseEffectParams(doublePointsEffect?.params).multiplier
        // A missing or lower multiplier is raised to 1.0, which means no boost.
        val pointsMultiplier = if (parsedMultiplier < 1.0) 1.0 else parsedMultiplier

        // With a 60-minute limit, 10 bonus minutes and 15 extra minutes, the limit is 5,100,000
        // ms. Usage of 5,400,000 ms gives 300,000 ms over and 0 remaining, so the goal still
        // counts as met.
        val todayLimitMs = (limitMinutes + bonusMinutes + extraMinutes) * 60000L
        val remainingMs = max(todayLimitMs - todayEffectiveUsageMs, 0L)
        val overLimitMs = max(todayEffectiveUsageMs - todayLimitMs, 0L)
        // Up to five minutes over the limit are tolerated; a period pass waives the limit.
        var goalMet = periodPassActive || overLimitMs <= 300000L
        // Ordinal 0 keeps the limit rule above. Ordinal 1 needs the step goal reached, or
        // effective usage at or above the limit.
        when (mode.ordinal) {
            0 -> {}
            1 -> goalMet = if (countsSteps) stepCount >= policy.stepGoal else todayEffectiveUsageMs >= todayLimitMs
            else -> throw NoWhenBranchMatchedException()
        }

        val baseLimitMs = limitMinutes * 60000L
        // With a 30-minute base limit, 20 minutes of use before today and 35 effective minutes
        // now, the base limit was crossed today.
        val crossedBaseLimit = mode == GoalType.ENCOURAGE &&
            previousEffectiveUsageMs < baseLimitMs && todayEffectiveUsageMs >= baseLimitMs

        // Boosted usage counts session time from the later of the boost start and the day start up
        // to usageUntilMillis.
        val boostedUsageMs = if (mode == GoalType.ENCOURAGE && doublePointsEffect != null && pointsMultiplier > 1.0) {
            val boostStart = doublePointsEffect.startedAt
            totalUsageMillis(usagePackages, sessionsByPkg, if (boostStart < startMillis) startMillis else boostStart, usageUntilMillis)
        } else {
            0L
        }
        // The raw total and the session-based boosted time come from different sources, so the
        // difference is floored at zero.
        val unboostedRawMs = todayTotalUsageMs - boostedUsageMs
        val unboostedUsageMs = if (unboostedRawMs < 0L) 0L else unboostedRawMs
        // A boost that started before the day gives an empty window here, so usage before the
        // boost is 0.
        val usageBeforeBoostMs = if (mode == GoalType.ENCOURAGE && doublePointsEffect != null) {
            val boostStart = doublePointsEffect.startedAt
            totalUsageMillis(usagePackages, sessionsByPkg, startMillis, if (boostStart < startMillis) startMillis else boostStart)
        } else {
            todayTotalUsageMs
        }
        // True only when the base limit was still out of reach when the boost began and was
        // crossed afterwards.
        val goalReachedWhileBoosted = mode == GoalType.ENCOURAGE && crossedBaseLimit &&
            doublePointsEffect != null && previousEffectiveUsageMs + usageBeforeBoostMs < baseLimitMs

        // Bonus points are the multiplier's extra share. With a multiplier of 2, the factor is 1,
        // so the bonus equals the points for boosted usage, plus the limit award when the limit
        // was reached during the boost.
        val bonusPoints = if (mode == GoalType.ENCOURAGE && pointsMultiplier > 1.0) {
            val boostedPoints = pointsForUsage(boostedUsageMs, pointsPerMinute)
            val extraFactor = pointsMultiplier - 1.0
            boostedPoints * extraFactor +
                (if (goalReachedWhileBoosted) pointsForMinutes(pointsPerMinute, limitMinutes) * extraFactor else 0.0)
        } else {
            0.0
        }

        val effectLogs = buildList<EffectLog> {
            val timeSources = effects.filter { it.type == EffectType.TIME_ADD || it.type == EffectType.EMERGENCY_UNLOCK }
            if (timeSources.isNotEmpty() && extraMinutes > 0) {
                // Whole minutes past the limit without extra time; a part-minute is dropped.
                val overMinutes = ((todayEffectiveUsageMs - (limitMinutes + bonusMinutes) * 60000L) / 60000L).toInt()
                // Minutes taken from extra time can't exceed what the effects granted.
                val usedMinutes = min(extraMinutes, if (overMinutes < 0) 0 else overMinutes)
                for (effect in timeSources) {
                    val params = parseEffectParams(effect.params)
                    // Spread the used extra minutes over the sources in proportion to what each granted.
                    val consumedMinutes = if (extraMinutes > 0) {
                        (params.extraMinutes.toDouble() / extraMinutes * usedMinutes).roundToInt()
                    } else {
                        0
                    }
                    if (consumedMinutes > 0) {
                        val kind = if (effect.type == EffectType.EMERGENCY_UNLOCK) {
                            EffectLogKind.EMERGENCY_UNLOCK_USED
                        } else {
                            EffectLogKind.EXTRA_TIME_USED
                        }
                        add(
                            EffectLog(
                                "${effect.id}:$summaryDate", effect.id, effect.sourceId, effect.sourceName, effect.type,
                                summaryDate, policy.id, effect.targetName ?: name, kind, consumedMinutes,
                                createdAt = createdAt
                            )
                        )
                    }
                }
            }

            val periodPass = effects.firstOrNull { it.type == EffectType.PERIOD_PASS }
            if (periodPassActive && periodPass != null) {
                // Only whole minutes over the limit are logged as exempted. A part-minute is
                // dropped.
                val overMinutes = (overLimitMs / 60000L).toInt()
                val exemptedMinutes = if (overMinutes < 0) 0 else overMinutes
                if (exemptedMinutes > 0) {
                    add(
                        EffectLog(
                            "${periodPass.id}:$summaryDate", periodPass.id, periodPass.sourceId, periodPass.sourceName,
                            periodPass.type, summaryDate, policy.id, periodPass.targetName ?: name,
                            EffectLogKind.PERIOD_PASS_EXEMPTED, exemptedMinutes, createdAt = createdAt
                        )
                    )
                }
            }

            val doublePointsDay = doublePointsEffect
            // A double-points log is written only when the boost actually added points.
            if (doublePointsDay != null && bonusPoints > 0.0) {
                add(
                    EffectLog(
                        "${doublePointsDay.id}:$summaryDate", doublePointsDay.id, doublePointsDay.sourceId,
                        doublePointsDay.sourceName, doublePointsDay.type, summaryDate, policy.id,
                        doublePointsDay.targetName ?: name, EffectLogKind.DOUBLE_POINTS_EARNED,
                        points = bonusPoints, createdAt = createdAt
                    )
                )
            }
        }

        // Control goals and step goals take the points already in the ledger. Encourage usage
        // goals compute points, where boosted×multiplier plus unboosted plus the limit award
        // exceeds bonusPoints by the unboosted amount.
        val points = when (mode.ordinal) {
            0 -> pointsDao.earnedFor(summaryDate, policyId)
            1 -> if (countsSteps) {
                pointsDao.earnedFor(summaryDate, policyId)
            } else {
                val unboostedPoints = pointsForUsage(unboostedUsageMs, pointsPerMinute)
                pointsForUsage(boostedUsageMs, pointsPerMinute) * pointsMultiplier + unboostedPoints +
                    (if (crossedBaseLimit) {
                        pointsForMinutes(pointsPerMinute, limitMinutes) * (if (goalReachedWhileBoosted) pointsMultiplier else 1.0)
                    } else {
                        0.0
                    })
            }
            else -> throw NoWhenBranchMatchedException()
        }

        val archiveId = newRecordId()
        val activeEffects = if (periodPassActive) "PERIOD_PASS" else null
        // No effects means no JSON, so the column stays null.
        val effectsJson = if (effects.isEmpty()) {
            null
        } else {
            JSONObject()
                .put("effectTypes", effects.joinToString(",", transform = IndexedTransform(22)))
                .put("extraMinutes", extraMinutes)
                .put("pointsMultiplier", pointsMultiplier)
                .put("bonusPoints", bonusPoints)
                .toString()
        }

        var archiveSortKey = sortKey
        when (policy.type.ordinal) {
            0 -> {}
            // Encourage goals sort after control goals whenever there are fewer than 10000 goals.
            1 -> archiveSortKey += 10000
            else -> throw NoWhenBranchMatchedException()
        }

        val archive = GoalArchive(
            archiveId,
            summaryDate,
            policy.id,
            policy.name,
            policy.type,
            policy.period,
            policy.limitMinutes,
            bonusMinutes,
            policy.pointsPerMinute,
            policy.metric,
            policy.stepGoal,
            policy.strictMode,
            policy.level,
            policy.icon,
            usagePackages.size,
            todayTotalUsageMs,
            todayEffectiveUsageMs,
            todayLimitMs,
            remainingMs,
            overLimitMs,
            maxArchiveDays,
            points,
            0.0,
            periodPassActive,
            activeEffects,
            bonusPoints,
            effectsJson,
            goalMet,
            archiveSortKey,
            createdAt,
            createdAt
        )

        // Returns the goal's packages and usage map along with the row, which rebuildArchive needs
        // to split points and build app rows.
        return ArchiveSummary(archive, usagePackages, usageByPkg, bonusPoints, effectLogs)
    }

    /**
     * Holds the companion mutex for the whole block, so a transaction never overlaps
     * runLockedQuery in any instance.
     */
    suspend fun runInTransaction(request: ArchiveRequest): ArchiveResult = mutex.withLock {
        withContext(Dispatchers.IO, ArchiveTransactionBlock(this, request, null))
    }

    fun observeDailyAppArchives(archiveDate: String): Flow<*> {
        val dao = dailyAppArchiveDao
        // The Flow re-runs the query each time daily_app_archives changes.
        return observeTables(dao.db, arrayOf("daily_app_archives"), DaoQueryBlock(12, archiveDate, dao))
    }

    fun observeDailyArchives(claimDate: String): Flow<*> {
        val dao = archiveDao
        // The Flow re-runs the query each time daily_archives changes.
        return observeTables(dao.db, arrayOf("daily_archives"), DateQueryBlock(10, claimDate))
    }

    suspend fun loadDayRecords(summaryDate: String): Serializable {
        val dao = dailyAppArchiveDao
        val rows = performSuspending(dao.db, true, false, DateQueryBlock(19, summaryDate)) as Iterable<DayRecordRow>
        // The list is sized to the row count when the result is a Collection, and to 10 otherwise.
        val records = ArrayList<DayRecord>(if (rows is Collection<*>) rows.size else 10)
        for (row in rows) {
            records.add(DayRecord(row.packageName, row.appName, row.usageMs))
        }
        return records
    }

    /**
     * 模块级每日归档数据的 Flow，监听 daily_group_archives 表的变化。
     * 当该表的数据发生变化时，Room 会重新执行查询，向下游发射最新的归档数据列表。
     *
     * @param groupId 模块ID
     * @return 实时响应归档变更的每日模块聚合数据 Flow
     */
    fun observeDailyGroupArchives(groupId: String): Flow<List<DailyGroupArchiveAggregate>> =
        groupArchiveDao.observeDailyGroupArchives(groupId)

    /**
     * 每日归档数据的 Flow，监听 daily_archives 表的变化。
     * 当该表的数据发生变化时，Room 会重新执行查询，向下游发射最新的归档聚合结果。
     *
     * @return 实时响应归档变更的每日事件聚合数据 Flow
     */
    fun observeDailyArchives(): Flow<List<DailyArchiveAggregate>> =
        archiveDao.observeDailyArchives()

    /**
     * 获取指定时间窗口内系统统计的总前台使用时长 (totalForegroundMillis)。该方法通过安卓系统自带的 UsageStatsManager 查询应用使用数据。
     *
     * @param startMillis 统计窗口开始时间
     * @param endMillis 统计窗口结束时间
     * @return 总前台使用时长 (毫秒)，查询失败时返回 null
     */
    suspend fun getTotalForegroundTime(startMillis: Long, endMillis: Long): Long? {
        return runCatching {
            val usm = context.getSystemService("usagestats") as android.app.usage.UsageStatsManager
            // The result is keyed by package name, and its entries are already aggregated over the
            // window.
            val allAppsStats = usm.queryAndAggregateUsageStats(startMillis, endMillis)
            allAppsStats
                .filterKeys { pkg ->
                    // 仅保留未被排除、且时间不晚于窗口开始的应用
                    val filter = AppFilterRepository.getInstance(context).loadFilter()
                    // The filter is loaded again for each package key.
                    !filter.isExcluded(pkg) && filter.sinceMillis(pkg) <= startMillis
                }
                .values.sumOf { stats -> stats.totalTimeInForeground.coerceAtLeast(0L) }
        }.getOrNull()
    }
    companion object {
        /**
         * The lock lives in the companion object, so one lock is shared by every repository
         * instance in the process.
         */
        private val mutex = Mutex()

        /**
         * The system default zone is read on every call, and stored state records its id.
         */
        private fun zoneId(): ZoneId = ZoneId.systemDefault()

        // Sums, per package, the parts of its intervals that fall inside [start, end).
        fun totalUsageMillis(
            packages: List<String>,
            intervals: Map<String, List<UsageInterval>>,
            start: Long,
            end: Long,
        ): Long {
            // An empty or inverted window yields 0. An interval from 10:00 to 10:30 against a
            // window from 10:20 to 11:00 adds 10 minutes.
            if (end <= start) return 0L
            return packages.sumOf { packageName ->
                (intervals[packageName] ?: emptyList()).sumOf { interval ->
                    val from = max(interval.startMillis, start)
                    (min(interval.endMillis, end) - from).coerceAtLeast(0L)
                }
            }
        }

        /**
         * Packages without a group get the group key "__ungrouped__", grouped false and null group
         * fields. The hourly array must hold at least 24 entries.
         */
        fun buildAppArchive(
            dayKey: String,
            packageName: String,
            appName: String,
            group: AppGroupInfo?,
            usage: AppUsageSummary,
            totalMillis: Long,
            rank: Int,
            share: Double,
            limit: UsageLimit?,
            now: Long,
        ): AppDayArchive {
            val hourly = usage.hourlyMillis
            return AppDayArchive(
                newRecordId(),
                dayKey,
                packageName,
                appName,
                group?.groupId ?: "__ungrouped__",
                group != null,
                group?.groupId,
                group?.groupName,
                group?.color,
                group?.icon,
                totalMillis,
                rank,
                usage.sessionCount,
                usage.firstUsedAt,
                usage.lastUsedAt,
                share,
                group?.excluded ?: false,
                hourly[0],
                hourly[1],
                hourly[2],
                hourly[3],
                hourly[4],
                hourly[5],
                hourly[6],
                hourly[7],
                hourly[8],
                hourly[9],
                hourly[10],
                hourly[11],
                hourly[12],
                hourly[13],
                hourly[14],
                hourly[15],
                hourly[16],
                hourly[17],
                hourly[18],
                hourly[19],
                hourly[20],
                hourly[21],
                hourly[22],
                hourly[23],
                limit?.label,
                limit?.limitMillis,
                now,
                now,
            )
        }

        // Splits each package's usage into 288 five-minute buckets and keeps the non-empty ones.
        private fun bucketUsage(
            dayKey: String,
            packages: Set<String>,
            intervals: Map<String, List<UsageInterval>>,
            dayStart: Long,
            dayEnd: Long,
        ): ArrayList<UsageBucket> {
            val result = ArrayList<UsageBucket>()
            for (packageName in packages) {
                val buckets = LongArray(288)
                for (interval in intervals[packageName] ?: emptyList()) {
                    // Each interval is clipped to the day window before it is bucketed.
                    val start = max(interval.startMillis, dayStart)
                    val end = min(interval.endMillis, dayEnd)
                    if (end > start) {
                        // Subtracting 1 from end keeps an interval that ends exactly on a boundary
                        // out of the next bucket. With dayStart 0 and an interval from 290,000 to
                        // 610,000, buckets 0, 1 and 2 get 10,000, 300,000 and 10,000 ms.
                        val first = ((start - dayStart) / 300000L).toInt().coerceIn(0, 287)
                        // Clamping keeps the indices inside the 288-slot array when the window
                        // runs longer than 288 five-minute slots.
                        val last = ((end - 1L - dayStart) / 300000L).toInt().coerceIn(0, 287)
                        for (bucket in first..last) {
                            val bucketStart = bucket * 300000L + dayStart
                            // The final bucket is cut at dayEnd, so a partial last slot never
                            // counts time beyond the window.
                            val bucketEnd = min(bucketStart + 300000L, dayEnd)
                            buckets[bucket] += overlapMillis(start, end, bucketStart, bucketEnd)
                        }
                    }
                }
                // Empty buckets are left out, so a package with no usage adds no buckets.
                val slots =
                    buildMap {
                        buckets.forEachIndexed { index, millis ->
                            if (millis > 0L) put(index, millis)
                        }
                    }
                // Each non-empty slot becomes one UsageBucket tagged with the day key and the
                // package.
                result.addAll(slots.map { (slot, millis) -> UsageBucket(slot, millis, dayKey, packageName) })
            }
            return result
        }
    }
}
