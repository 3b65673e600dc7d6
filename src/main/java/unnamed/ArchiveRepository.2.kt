package unnamed

import android.content.Context
import android.content.pm.PackageManager
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.room.withTransaction
import com.rrrrz.tinyvow.data.db.AppDatabase
import java.time.LocalDate

class ArchiveRepository(
    @JvmField val context: Context,
    @JvmField val database: AppDatabase,
    @JvmField val usageStats: UsageStatsReader,
    @JvmField val packageManager: PackageManager,
    @JvmField val appSource: AppSource,
    @JvmField val ruleDao: RuleDao,
    @JvmField val preferences: Preferences,
    @JvmField val scheduler: Scheduler,
    @JvmField val sessionDao: SessionDao,
    @JvmField val archiveDao: ArchiveDao,
    @JvmField val dailyGoalDao: DailyGoalDao,
    @JvmField val appRowDao: AppRowDao,
    @JvmField val historyDao: HistoryDao,
    @JvmField val pointsDao: PointsDao,
    @JvmField val streakDao: StreakDao,
    @JvmField val archiveCleaner: ArchiveCleaner,
    @JvmField val goalDao: GoalDao,
    @JvmField val settings: SettingsRepository,
    @JvmField val usageSync: UsageSync,
    @JvmField val appStateResolver: AppStateResolver,
) {
    /**
     * Rebuilds the archive of [day] from the system usage statistics, the goals and the
     * points ledger, and stores it in one transaction.
     */
    suspend fun rebuildArchive(day: LocalDate) {
        // Usage access is checked here and again before writing, because access revoked
        // mid-rebuild would make every query come back empty.
        if (!hasUsageAccess()) {
            throw UsageArchiveException("Usage access is not granted.", 0)
        }
        usageSync.sync()
        val dayStartHour = UsageRules.awaitValue(settings.dayStartHour).toInt()
        val dateKey = day.toString()
        val zone = zoneId()
        // The start hour is clamped to 0..6, so a stored 4 starts the day at 04:00 local time and
        // a stored 9 still starts it at 06:00.
        val dayStart = day.atTime(dayStartHour.coerceIn(0, 6), 0)
            .atZone(zone).toInstant().toEpochMilli()
        val dayEnd = DayBounds.endOfDay(day, zoneId(), dayStartHour)
        // Usage queries stop at queryEnd, while the archive row and ledger entries are stamped
        // with dayEnd.
        val queryEnd = DayBounds.cappedEnd(day, zoneId(), dayStartHour)
        val apps = appSource.apps()
        val rules = performBlocking(ruleDao.db, true, false, RowMappers(14)) as List<*>
        val dailyGoals = dailyGoalDao.forDate(dateKey)
        // Rows with a null package name are grouped under the empty string.
        val rowsByPackage = appRowDao.forDate(dateKey).groupBy { it.packageName ?: "" }

        val now = System.currentTimeMillis()
        val usageByType = mapOf(
            GoalType.CONTROL to usageStats.usageByPackage(dayStart, queryEnd, GoalType.CONTROL),
            GoalType.ENCOURAGE to usageStats.usageByPackage(dayStart, queryEnd, GoalType.ENCOURAGE),
        )
        val foregroundTimes = usageStats.foregroundTimes(dayStart, queryEnd)
        val launchCounts = usageStats.launchCounts(dayStart, queryEnd)

        // Packages already known from rules or stored rows for this date, each listed once.
        val seenPackages = (rules.asSequence().map(RowMappers(19)) +
            rowsByPackage.values.asSequence().flatten().map(RowMappers(20)))
            .distinct()
            .toSet()
        val excluded = excludedPackages()
        // Only apps in the foreground for at least a minute count as used.
        val significantUsage = foregroundTimes.filter { it.value >= 60000L }
        val trackedPackages = UsageRules.trackedPackages(significantUsage.keys, seenPackages, excluded)
        // Reported packages are the known ones plus any newly tracked ones; only these get labels
        // and "other" rows.
        val reportedPackages = seenPackages + trackedPackages

        val events = usageStats.events(dayStart, queryEnd)
        val eventsByPackage = events.groupBy { it.packageName }
        val noUsage = foregroundTimes.values.none { it > 0L } &&
            launchCounts.values.none { it > 0 } &&
            events.isEmpty()
        if (noUsage) {
            // An empty event history is only trusted when the system aggregate agrees.
            val systemTotal = systemUsageTotal(dayStart, queryEnd) as Long?
            if (systemTotal != null && systemTotal > 0L) {
                // Throwing here leaves the stored archive for this date unchanged.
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
                // ISO day-of-week values run 1 (Monday) to 7, so on a Thursday (4) this steps back
                // 3 days to Monday.
                1 -> day.minusDays((day.dayOfWeek.value - 1).toLong())
                2 -> day.withDayOfMonth(1)
                else -> throw NoWhenBranchMatchedException()
            }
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
            // When the period begins on this day, there is nothing before today and the map stays
            // empty.
            if (periodStartMillis < dayStart) {
                usageStats.usageByPackage(periodStartMillis, dayStart, type)
            } else {
                emptyMap()
            }
        }

        val goalResults = goals.mapIndexed { index, goal ->
            val todayUsage = usageByType[goal.type] ?: emptyMap()
            // The lookup only finds a value if PeriodDates.startOf gives the same date as the when
            // blocks above; otherwise it falls back to an empty map.
            val usageInPeriod = periodUsage[PeriodDates.startOf(day, goal.period) to goal.type] ?: emptyMap()
            val usageBeforeToday = priorUsage[PeriodDates.startOf(day, goal.period) to goal.type] ?: emptyMap()
            val goalId = goal.id
            val progressCount = performSuspending(goalDao.db, true, false, GoalQueries(0, dateKey, goalId))
            evaluateGoal(
                dateKey, goal, dayStart, dayEnd, queryEnd, now, index,
                todayUsage, usageInPeriod, usageBeforeToday, eventsByPackage, progressCount
            )
        }

        val summaries = goalResults.map { it.summary }
        val goalPackages = goalResults.flatMap { it.packages }
        val goalRows = goalResults.flatMap { result ->
            val packages = result.packages
            // The goal's points are divided among its packages using each package's usage.
            val pointShares = UsageMath.splitPoints(result.summary.points, packages, result.usageByPackage)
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
        // Tracked packages outside any goal get rows with no summary and zero points.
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
        val otherRows = buildOtherRows(dateKey, reportedPackages, eventsByPackage, dayStart, queryEnd)

        // Ledger entries for points that were earned but never booked.
        val earningSummaries = summaries.filter { it.type == GoalType.ENCOURAGE && it.points > 0.0 }
        val reconciliation = earningSummaries.mapNotNull { summary ->
            val alreadyEarned = pointsDao.earnedFor(dateKey, summary.goalId).toDouble()
            val missing = summary.points - alreadyEarned
            // Only a shortfall above the 0.0001 tolerance is booked, so rounding noise adds no
            // entry. Earned 12.5 against 10.0 already booked adds 2.5. A surplus is never reversed
            // here.
            if (missing > 0.0001) {
                PointsEntry(
                    Ids.newId(), dayEnd, dateKey, PointsSource.USAGE_EARN, missing,
                    summary.goalId, summary.name, null, null,
                    "archive-earn:$dateKey:${summary.goalId}", null, null, null, null,
                    "Daily archive earned points reconciliation", now
                )
            } else {
                null
            }
        }

        val earnedPoints = summaries.sumOf { it.points }
        // Ledger total for the date plus the points computed here, e.g. 30.0 + 5.0 = 35.0.
        val pointsTotal = pointsDao.totalFor(dateKey).toDouble() + earnedPoints
        val recordedPoints = performSuspending(pointsDao.db, true, false, PointsQueries(3, dateKey)).toDouble()
        val score = Scoring.evaluate(summaries, pointsTotal)

        val controlPackages = goals.filter { it.type == GoalType.CONTROL }.flatMap { it.packages }.distinct()
        val encouragePackages = goals.filter { it.type == GoalType.ENCOURAGE }.flatMap { it.packages }.distinct()
        val archiveId = Ids.newId()
        val controlUsage = controlPackages.sumOf { usageByType[GoalType.CONTROL]?.get(it) ?: 0L }
        val encourageUsage = encouragePackages.sumOf { usageByType[GoalType.ENCOURAGE]?.get(it) ?: 0L }
        val totalUsage = foregroundTimes.values.sum()
        val dailyLimit = summaries
            .filter { it.type == GoalType.CONTROL && it.period == GoalPeriod.DAILY }
            .sumOf { it.limitMillis }
        // Counts control goals with more than five minutes (300000 ms) of usage.
        val overFiveMinutes = summaries.count { it.type == GoalType.CONTROL && it.usageMillis > 300000L }
        val goalCount = performSuspending(goalDao.db, true, false, GoalCountQueries(2, dateKey)).toInt()
        val controlCompleted = summaries.count { it.type == GoalType.CONTROL && it.completed }
        val encourageCompleted = summaries.count { it.type == GoalType.ENCOURAGE && it.completed }
        // Positive when the computed total exceeds what the ledger already records for the date.
        val pointsDifference = pointsTotal - recordedPoints
        val sessionCount = performSuspending(sessionDao.db, true, false, SessionQueries(dayStart, queryEnd, 2)).toInt()

        val archive = DailyArchive(
            archiveId, dateKey, dayStart, dayEnd, controlUsage, encourageUsage, totalUsage, dailyLimit,
            overFiveMinutes, goalCount, controlCompleted, encourageCompleted,
            pointsTotal, recordedPoints, pointsDifference, sessionCount,
            score.score, score.maxScore, score.ratio, score.controlPassed, score.encouragePassed,
            score.allPassed, score.multiplier, score.isComplete(), 4, now, now
        )
        // Checked again so an archive built after access was lost is never stored.
        if (!hasUsageAccess()) {
            throw UsageArchiveException("Usage access is not granted.", 0)
        }
        val existing = archiveDao.find(dateKey)
        val hadUsage = existing != null &&
            (existing.totalUsageMillis > 0L || existing.controlUsageMillis > 0L || existing.encourageUsageMillis > 0L)
        val isEmpty = archive.totalUsageMillis == 0L &&
            archive.controlUsageMillis == 0L &&
            archive.encourageUsageMillis == 0L
        // An archive that had usage is never overwritten by an all-zero result, since that usually
        // means the usage data went missing rather than the day being unused.
        if (hadUsage && isEmpty) {
            throw UsageArchiveException(
                "Refusing to replace the existing non-zero archive with an empty result for $dateKey."
            )
        }
        // Points entries, app rows, events, summaries and the archive are written in one
        // transaction, so a failure stores none of them.
        database.withTransaction(
            ArchiveWriter(
                reconciliation, this, dateKey, appRows, otherRows, events, summaries,
                goalPackages, archive, reportedPackages, dayStart, queryEnd, null
            )
        )
    }

    companion object {
        /**
         * A single lock is shared by every ArchiveRepository instance.
         */
        @JvmField
        val lock = ArchiveLock()
    }
}
