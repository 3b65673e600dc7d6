package unnamed

import android.content.Context
import android.content.pm.PackageManager
import com.rrrrz.tinyvow.data.db.AppDatabase
import java.io.Serializable
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ArchiveRepository(
    val context: Context,
    val database: AppDatabase,
    val usageCollector: UsageCollector,
    val packageManager: PackageManager,
    val vowDao: VowDao,
    val dailyUsageDao: DailyUsageDao,
    val appUsageReader: AppUsageReader,
    val effectDao: EffectDao,
    val sessionDao: SessionDao,
    val dailyArchiveDao: DailyArchiveDao,
    val dailySummaryDao: DailySummaryDao,
    val dailyAppArchiveDao: DailyAppArchiveDao,
    val dailyAppUsageDao: DailyAppUsageDao,
    val pointsRepository: PointsRepository,
    val archiveSettings: ArchiveSettings,
    val dailyEffectDao: DailyEffectDao,
    val appPreferences: AppPreferences,
    val rewardDao: RewardDao,
    val usageStatsSource: UsageStatsSource,
) {

    suspend fun buildSummary(
        summaryDate: String,
        policy: ClaimJobBlock,
        startMillis: Long,
        endMillis: Long,
        usageUntilMillis: Long,
        createdAt: Long,
        sortKey: Int,
        usageByPkg: Map<String, Long>,
        effectiveUsageByPkg: Map<String, Long>,
        previousEffectiveUsageByPkg: Map<String, Long>,
        sessionsByPkg: Map<String, *>,
        maxArchiveDays: Int
    ): ArchiveSummary {
        val usagePackages = policy.packages
        // Encouraging step vows are judged by the day's step count instead of by usage.
        val countsSteps = policy.mode == VowMode.ENCOURAGE && policy.metric == TrackingMetric.STEPS
        val stepCount = if (countsSteps) {
            val stepDao = database.stepDao()
            // No stored record counts as 0 steps.
            val stepRecord = runDbQuery(stepDao.db, true, false, StringQueryBlock(18, summaryDate)) as StepRecord?
            stepRecord?.steps ?: 0
        } else {
            0
        }
        // Packages missing from a map count as 0 ms.
        val todayTotalUsageMs = usagePackages.sumOf { usageByPkg[it] ?: 0L }
        val todayEffectiveUsageMs = usagePackages.sumOf { effectiveUsageByPkg[it] ?: 0L }
        val previousEffectiveUsageMs = usagePackages.sumOf { previousEffectiveUsageByPkg[it] ?: 0L }

        val effects = runDbQuery(
            effectDao.db, true, false, EffectQueryBlock(policy.id, summaryDate, effectDao, 0)
        ) as List<EffectRecord>

        val bonusMinutes = policy.bonusMinutes
        val policyId = policy.id
        val name = policy.name
        val limitMinutes = policy.limitMinutes
        val pointsPerMinute = policy.pointsPerMinute
        val mode = policy.mode

        val timeEffects = effects.filter { it.type == EffectType.TIME_ADD || it.type == EffectType.EMERGENCY_UNLOCK }
        val extraMinutes = timeEffects.sumOf { parseEffectParams(it.params).extraMinutes }
        val periodPassActive = effects.any { it.type == EffectType.PERIOD_PASS }
        val doublePointsEffect = effects.firstOrNull {
            it.type == EffectType.DOUBLE_POINTS_DAY && it.status == EffectStatus.ACTIVE
        }
        val parsedMultiplier = parseEffectParams(doublePointsEffect?.params).multiplier
        // A missing, zero or fractional multiplier is clamped to 1.0, so an active effect never
        // lowers points.
        val pointsMultiplier = if (parsedMultiplier < 1.0) 1.0 else parsedMultiplier

        // Example: 60 limit, 10 bonus and 15 extra minutes give 85 minutes, or 5,100,000 ms.
        val todayLimitMs = (limitMinutes + bonusMinutes + extraMinutes) * 60000L
        val remainingMs = max(todayLimitMs - todayEffectiveUsageMs, 0L)
        val overLimitMs = max(todayEffectiveUsageMs - todayLimitMs, 0L)
        // Up to five minutes over the limit are tolerated; a period pass waives the limit.
        var goalMet = periodPassActive || overLimitMs <= 300000L
        // For ordinal 1 this replaces the result above, so neither the five-minute tolerance nor a
        // period pass applies. The goal is met by the step count or by effective usage reaching
        // the limit.
        when (mode.ordinal) {
            0 -> {}
            1 -> goalMet = if (countsSteps) stepCount >= policy.stepGoal else todayEffectiveUsageMs >= todayLimitMs
            else -> throw NoWhenBranchMatchedException()
        }

        val baseLimitMs = limitMinutes * 60000L
        // Uses the base limit only, without bonus or extra minutes. It is true only on the build
        // where usage moves from below to at or above that limit, so the completion points are
        // given once.
        val crossedBaseLimit = mode == VowMode.ENCOURAGE &&
            previousEffectiveUsageMs < baseLimitMs && todayEffectiveUsageMs >= baseLimitMs

        val boostedUsageMs = if (mode == VowMode.ENCOURAGE && doublePointsEffect != null && pointsMultiplier > 1.0) {
            val boostStart = doublePointsEffect.startedAt
            // Counts from the later of the boost start and the window start, so a boost begun on
            // an earlier day only covers this window.
            usageInRange(usagePackages, sessionsByPkg, if (boostStart < startMillis) startMillis else boostStart, usageUntilMillis)
        } else {
            0L
        }
        val unboostedRawMs = todayTotalUsageMs - boostedUsageMs
        // Clamped so boosted usage above the day's total never gives negative points.
        val unboostedUsageMs = if (unboostedRawMs < 0L) 0L else unboostedRawMs
        val usageBeforeBoostMs = if (mode == VowMode.ENCOURAGE && doublePointsEffect != null) {
            val boostStart = doublePointsEffect.startedAt
            // If the boost began before the window, the range is empty and this is 0.
            usageInRange(usagePackages, sessionsByPkg, startMillis, if (boostStart < startMillis) startMillis else boostStart)
        } else {
            todayTotalUsageMs
        }
        // The completion bonus is multiplied only when usage before the boost started had not yet
        // reached the base limit.
        val goalReachedWhileBoosted = mode == VowMode.ENCOURAGE && crossedBaseLimit &&
            doublePointsEffect != null && previousEffectiveUsageMs + usageBeforeBoostMs < baseLimitMs

        // Holds only the extra part above the normal rate. With a multiplier of 2 the extra factor
        // is 1.0, so the bonus equals the boosted points.
        val bonusPoints = if (mode == VowMode.ENCOURAGE && pointsMultiplier > 1.0) {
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
                // Whole minutes only; a part-minute over the limit is dropped.
                val overMinutes = (overLimitMs / 60000L).toInt()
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

            val doublePointsDay = effects.firstOrNull { it.type == EffectType.DOUBLE_POINTS_DAY }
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

        // Ordinal 0 and step vows take points already recorded for the day. Usage vows compute
        // them here from boosted usage, unboosted usage and the one-time completion points.
        val points = when (mode.ordinal) {
            0 -> pointsRepository.getEarnedPoints(summaryDate, policyId)
            1 -> if (countsSteps) {
                pointsRepository.getEarnedPoints(summaryDate, policyId)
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

        // A fresh id on each call, so every build makes a distinct archive row.
        val archiveId = newId()
        val activeEffects = if (periodPassActive) "PERIOD_PASS" else null
        // Left null when the day has no effects, rather than an empty object.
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
        when (policy.mode.ordinal) {
            0 -> {}
            // The 10000 offset sorts these archives after the others, as long as sort keys stay
            // below 10000.
            1 -> archiveSortKey += 10000
            else -> throw NoWhenBranchMatchedException()
        }

        val archive = DailyArchive(
            archiveId,
            summaryDate,
            policy.id,
            policy.name,
            policy.mode,
            policy.schedule,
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

        return ArchiveSummary(archive, usagePackages, usageByPkg, bonusPoints, effectLogs)
    }

    suspend fun runInTransaction(request: ArchiveRequest): ArchiveResult = mutex.withLock {
        // Database work runs on the IO dispatcher while the shared lock is held.
        withContext(Dispatchers.IO, ArchiveTransactionBlock(this, request, null))
    }

    fun observeDailyAppArchives(archiveDate: String): Flow<*> {
        val dao = dailyAppArchiveDao
        return observeTables(dao.db, arrayOf("daily_app_archives"), DaoQueryBlock(12, archiveDate, dao))
    }

    fun observeDailyArchives(claimDate: String): Flow<*> {
        val dao = dailyArchiveDao
        return observeTables(dao.db, arrayOf("daily_archives"), DateQueryBlock(10, claimDate))
    }

    suspend fun loadDayRecords(summaryDate: String): Serializable {
        val dao = database.dayRecordDao()
        val rows = runDbQuery(dao.db, true, false, DateQueryBlock(19, summaryDate)) as Iterable<DayRecordRow>
        // Presized when the row count is known, otherwise capacity 10.
        val records = ArrayList<DayRecord>(if (rows is Collection<*>) rows.size else 10)
        for (row in rows) {
            records.add(DayRecord(row.packageName, row.appName, row.usageMs))
        }
        return records
    }

    companion object {
        // Serialises archive transactions across all repository instances.
        val mutex = Mutex()
    }
}
