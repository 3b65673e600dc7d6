package unnamed

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

class ArchiveRepository(
    private val context: Context,
    private val database: AppDatabase,
) {
    private val archiveStore = SessionSource(context)
    private val packageManager = context.packageManager
    private val ruleSource = database.ruleDao()
    private val ledgerStore = database.ledgerDao()
    private val settingsStore = database.settingsDao()
    private val usageStatsDao = database.usageStatsDao()
    private val logger = database.logDao()
    private val archiveRecordDao = database.archiveRecordDao()
    private val archiveDao = database.archiveDao()
    private val groupArchiveDao = database.groupArchiveDao()
    private val dailyAppArchiveDao = database.dailyAppArchiveDao()
    private val eventStore = database.eventDao()
    private val clockProvider = database.clockDao()
    private val archiveCache = database.archiveCacheDao()
    private val contentStore = database.contentDao()
    private val backgroundScope = database.backgroundDao()
    private val aggregator = IconCache(context)
    private val usageFetcher = UsageCollector(context, database)
    private val archiveProvider = SourceLoader(context, database)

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
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode read as not granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun launcherPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfos =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 added the ResolveInfoFlags overload; the int-flag call is deprecated
                // there.
                packageManager.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentActivities(intent, 0)
            }
        // Several launcher activities from one package collapse into one entry; null or blank
        // package names are dropped.
        return resolveInfos
            .asSequence()
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it.isNotBlank() }
            .toSet()
    }

    fun observeDailyArchiveState() =
        archiveCache.observe("main")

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
        val recordDate = date.toString()
        // Passing current skips the database read.
        val existing = current ?: contentStore.get(recordDate)
        // A null generationCount bumps the stored one, starting at 1 for a new day; a stored 3
        // becomes 4.
        val nextGenerationCount = generationCount ?: ((existing?.generationCount ?: 0) + 1)
        // firstSeenAt, sourceLabel and arkSessionCount carry over from the stored row, defaulting
        // to 0, "UNKNOWN" and 0; the zone is the system zone at write time.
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
                systemZone().id,
                existing?.arkSessionCount ?: 0,
                System.currentTimeMillis(),
            ),
        )
    }

    suspend fun runLockedQuery(date: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // A date string that is not ISO yyyy-MM-dd throws here; withLock still releases
                // the lock.
                refreshDay(LocalDate.parse(date))
            }
        }
    }

    // Walks the updated date range and logs an update event for every already archived day.
    suspend fun logDateEvents(
        event: SyncSummary?,
        requestedStart: LocalDate?,
        requestedEnd: LocalDate?,
    ) {
        // A missing summary, or one with nothing added or updated, logs nothing.
        if (event == null || (event.addedCount <= 0 && event.updatedCount <= 0)) return

        // Archived dates are loaded once into a hash set so each day costs one lookup.
        val existingDates = archiveDao.allDates().toHashSet()
        // The count is read once from the flow's first value and reused for every day.
        val count = aggregator.countFlow.first()
        var date = event.startDate
        while (!date.isAfter(event.endDate) && (requestedStart == null || !date.isAfter(requestedStart))) {
            val dateString = date.toString()
            if ((requestedEnd == null || date.isBefore(requestedEnd)) && existingDates.contains(dateString)) {
                // A failure on one day is swallowed so the remaining days are still logged.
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

    private suspend fun backfillRecent(): SyncOutcome {
        // A failing status check is returned as the outcome's error rather than thrown.
        val status =
            runCatching { archiveProvider.checkStatus() }
                .getOrElse { return SyncOutcome(error = it) }
        // A disabled provider or one with neither source is not an error and yields an empty
        // outcome.
        if (!status.enabled || (!status.hasPrimary && !status.hasSecondary)) return SyncOutcome()
        val result = archiveProvider.backfill(90L)
        return SyncOutcome(result.getOrNull(), result.exceptionOrNull())
    }

    private suspend fun refreshDay(date: LocalDate): Result<Unit> {
        val status =
            runCatching { archiveProvider.checkStatus() }
                .getOrElse { return Result.failure(it) }
        // As in backfillRecent, having nothing to archive counts as success.
        if (!status.enabled || (!status.hasPrimary && !status.hasSecondary)) return Result.success(Unit)
        return archiveProvider.archiveDay(date)
    }

    /**
     * Falls back to the package name when the lookup throws, such as for a package that is not
     * installed, or when the label is blank.
     */
    private fun appLabel(packageName: String): String =
        runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(packageName, 0),
            ).toString()
        }.getOrDefault(packageName)
            .takeIf(String::isNotBlank) ?: packageName

    companion object {
        /**
         * Held in the companion, so one lock serializes refreshes across every repository
         * instance.
         */
        private val mutex = Mutex()

        private fun systemZone(): ZoneId = ZoneId.systemDefault()

        // Sums, per package, the parts of its intervals that fall inside [start, end).
        fun totalUsageMillis(
            packages: List<String>,
            intervals: Map<String, List<UsageInterval>>,
            start: Long,
            end: Long,
        ): Long {
            // An empty or inverted window has no usage.
            if (end <= start) return 0L
            // Intervals outside the window clip to a negative span and are coerced to 0; a package
            // with no intervals adds 0. Example: interval 900 to 1300 in window 1000 to 2000 adds
            // 300.
            return packages.sumOf { packageName ->
                (intervals[packageName] ?: emptyList()).sumOf { interval ->
                    val from = max(interval.startMillis, start)
                    (min(interval.endMillis, end) - from).coerceAtLeast(0L)
                }
            }
        }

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
            // hourlyMillis must hold at least 24 entries, one per hour, or the indexing below
            // throws.
            val hourly = usage.hourlyMillis
            // Ungrouped apps get the "__ungrouped__" key while the nullable groupId stays null;
            // now fills both trailing timestamp fields.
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
                    val start = max(interval.startMillis, dayStart)
                    val end = min(interval.endMillis, dayEnd)
                    if (end > start) {
                        // Indexes are clamped to 0..287, the 288 five-minute slots of 86,400,000
                        // ms.
                        val first = ((start - dayStart) / 300000L).toInt().coerceIn(0, 287)
                        // Uses end - 1 so an interval ending exactly on a five-minute boundary
                        // stays out of the next bucket. Example: a span from dayStart+290000 to
                        // dayStart+600000 gives first 0 and last 1, adding 10000 ms to bucket 0
                        // and 300000 ms to bucket 1.
                        val last = ((end - 1L - dayStart) / 300000L).toInt().coerceIn(0, 287)
                        for (bucket in first..last) {
                            val bucketStart = bucket * 300000L + dayStart
                            // The last bucket is cut at dayEnd so it never counts time past the
                            // day.
                            val bucketEnd = min(bucketStart + 300000L, dayEnd)
                            buckets[bucket] += overlapMillis(start, end, bucketStart, bucketEnd)
                        }
                    }
                }
                // Empty buckets are dropped; buildMap keeps the slots in ascending order.
                val slots =
                    buildMap {
                        buckets.forEachIndexed { index, millis ->
                            if (millis > 0L) put(index, millis)
                        }
                    }
                result.addAll(slots.map { (slot, millis) -> UsageBucket(slot, millis, dayKey, packageName) })
            }
            return result
        }
    }
}
