/*
 * Defines the Room schema behind the daily archive and the queries over it. Its entities hold the
 * per-day run state, the day totals, each goal's and each app's result per day, five-minute usage
 * buckets, raw sessions, the points ledger, goals with their app rules, effects and step counts.
 * The archive_cache view exposes the newest run state. The other data classes are query result
 * shapes or in-memory summaries that Room does not store. Dates are kept as ISO strings, so the
 * range and ORDER BY comparisons on them work as plain text comparisons.
 */
package unnamed

import androidx.room.Dao
import androidx.room.DatabaseView
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Upsert
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate

/**
 * Room stores the enums below as their constant names. Renaming a constant makes rows that hold
 * the old name fail to read, and the queries that match 'USAGE_EARN' depend on that name.
 */
enum class ArchiveTrigger { SPECIAL_SOURCE_UPDATED }

enum class ArchiveStatus { PENDING, COMPLETE, FAILED, SOURCE_UNAVAILABLE }

enum class GoalType { CONTROL, ENCOURAGE }

enum class GoalPeriod { DAILY, WEEKLY, MONTHLY }

enum class TrackingMetric { USAGE, STEPS }

enum class TrackingKind { APP_USAGE, STEPS }

/**
 * EffectDao.readRow maps the type column with valueOf, which throws on a name not in this list.
 */
enum class EffectType { TIME_ADD, EMERGENCY_UNLOCK, PERIOD_PASS, DOUBLE_POINTS_DAY }

enum class EffectStatus { ACTIVE, EXPIRED }

enum class EffectLogKind { EXTRA_TIME_USED, EMERGENCY_UNLOCK_USED, PERIOD_PASS_EXEMPTED, DOUBLE_POINTS_EARNED }

enum class PointsSource { USAGE_EARN }

/** The run state of one day's archive, keyed by the ISO date. */
@Entity(tableName = "daily_archive_state")
data class DailyArchiveState(
    @PrimaryKey val recordDate: String,
    val status: ArchiveStatus,
    val generationCount: Int,
    val source: String,
    val startedAt: Long,
    val firstSeenAt: Long,
    val summary: String?,
    val category: String?,
    val sourceLabel: String,
    val itemCount: Int,
    val zoneId: String,
    val arkSessionCount: Int,
    val updatedAt: Long,
)

/** The "main" entry is the state of the day whose archive state was written last. */
@DatabaseView(
    viewName = "archive_cache",
    value = "SELECT 'main' AS `key`, * FROM daily_archive_state ORDER BY updatedAt DESC, rowid DESC LIMIT 1",
)
/**
 * Room maps the key column and then every remaining view column onto DailyArchiveState by name, so
 * the view must select all of daily_archive_state's columns. LIMIT 1 gives at most one row; if two
 * states both have updatedAt 100, the one with the higher rowid wins.
 */
data class ArchiveCacheEntry(val key: String, @Embedded val state: DailyArchiveState)

/** One day's archive: usage totals, goal results and the score. */
@Entity(tableName = "daily_archives", indices = [Index(value = ["date"], unique = true)])
data class DailyArchive(
    @PrimaryKey val id: String,
    val date: String,
    val dayStart: Long,
    val dayEnd: Long,
    val controlUsageMillis: Long,
    val encourageUsageMillis: Long,
    val totalUsageMillis: Long,
    val dailyLimitMillis: Long,
    val overFiveMinutesCount: Int,
    val goalCount: Int,
    val controlCompleted: Int,
    val encourageCompleted: Int,
    val pointsTotal: Double,
    val recordedPoints: Double,
    val pointsDifference: Double,
    val sessionCount: Int,
    val score: Int,
    val maxScore: Int,
    val ratio: Double,
    val controlPassed: Boolean,
    val encouragePassed: Boolean,
    val allPassed: Boolean,
    val multiplier: Double,
    val complete: Boolean,
    val version: Int,
    val createdAt: Long,
    val updatedAt: Long,
)

/** One goal's result for one day. */
@Entity(tableName = "daily_group_archives", indices = [Index(value = ["date", "goalId"], unique = true)])
data class GoalArchive(
    @PrimaryKey val id: String,
    val date: String,
    val goalId: String,
    val name: String,
    val type: GoalType,
    val period: GoalPeriod,
    val limitMinutes: Int,
    val bonusMinutes: Int,
    val pointsPerMinute: Double,
    val metric: TrackingMetric,
    val stepGoal: Int,
    val strictMode: Boolean,
    val level: Int,
    val icon: String?,
    val packageCount: Int,
    val usageMillis: Long,
    val effectiveUsageMillis: Long,
    val limitMillis: Long,
    val remainingMillis: Long,
    val overLimitMillis: Long,
    val maxArchiveDays: Int,
    val points: Double,
    val spentPoints: Double,
    val periodPassActive: Boolean,
    val activeEffects: String?,
    val bonusPoints: Double,
    val effectsJson: String?,
    val completed: Boolean,
    val sortKey: Int,
    val createdAt: Long,
    val updatedAt: Long,
)

/** One app's usage on one day. */
@Entity(tableName = "daily_app_archives", indices = [Index(value = ["date", "packageName", "groupKey"], unique = true)])
data class AppDayArchive(
    @PrimaryKey val id: String,
    val date: String,
    val packageName: String,
    val appName: String,
    val groupKey: String,
    val grouped: Boolean,
    val groupId: String?,
    val groupName: String?,
    val groupColor: Long?,
    val groupIcon: String?,
    val totalMillis: Long,
    val rank: Int,
    val sessionCount: Int,
    val firstUsedAt: Long?,
    val lastUsedAt: Long?,
    val share: Double,
    val excluded: Boolean,
    val hour0: Long, val hour1: Long, val hour2: Long, val hour3: Long, val hour4: Long, val hour5: Long,
    val hour6: Long, val hour7: Long, val hour8: Long, val hour9: Long, val hour10: Long, val hour11: Long,
    val hour12: Long, val hour13: Long, val hour14: Long, val hour15: Long, val hour16: Long, val hour17: Long,
    val hour18: Long, val hour19: Long, val hour20: Long, val hour21: Long, val hour22: Long, val hour23: Long,
    val limitLabel: String?,
    val limitMillis: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)

/** Usage of one app in one five-minute slot of a day. */
@Entity(tableName = "usage_buckets", primaryKeys = ["dayKey", "packageName", "slot"])
data class UsageBucket(val slot: Int, val millis: Long, val dayKey: String, val packageName: String)

/** One foreground session of an app. */
@Entity(tableName = "usage_sessions", primaryKeys = ["packageName", "startMillis"])
data class UsageInterval(val packageName: String, val startMillis: Long, val endMillis: Long)

/**
 * PointsDao sums amount by date, and also by goal for the usage earnings. Because id is the
 * primary key, re-inserting an entry with the same id replaces it.
 */
@Entity(tableName = "points_ledger")
data class PointsEntry(
    @PrimaryKey val id: String,
    val timestamp: Long,
    val date: String,
    val source: PointsSource,
    val amount: Double,
    val goalId: String?,
    val goalName: String?,
    val effectId: String?,
    val effectType: String?,
    val reference: String?,
    val rewardId: String?,
    val rewardName: String?,
    val claimId: String?,
    val sessionId: String?,
    val note: String?,
    val createdAt: Long,
)

/** A goal over a set of apps; [packages] is filled by loadGoals. */
@Entity(tableName = "goals")
data class Goal(
    @PrimaryKey val id: String,
    val name: String,
    val type: GoalType,
    val period: GoalPeriod,
    val limitMinutes: Int,
    val bonusMinutes: Int,
    val pointsPerMinute: Double,
    val metric: TrackingMetric,
    val stepGoal: Int,
    val strictMode: Boolean,
    val level: Int,
    val icon: String?,
    val startDate: String,
    val endDate: String?,
) {
    // @Ignore keeps this out of the table. As a body property it is also outside equals, hashCode
    // and copy, so a copy() starts with an empty list.
    @Ignore
    var packages: List<String> = emptyList()
}

/** An app that belongs to a goal from [createdAt] until [removedAt]. */
@Entity(tableName = "goal_rules", primaryKeys = ["goalId", "packageName"])
data class GoalRule(val goalId: String, val packageName: String, val createdAt: Long, val removedAt: Long?)

/** An app added to a goal for one date only. */
@Entity(tableName = "daily_goal_apps", primaryKeys = ["date", "goalId"])
data class DailyGoalApp(val date: String, val goalId: String, val packageName: String?)

/**
 * EffectDao.readRow builds these with positional constructor arguments, so reordering the fields
 * means changing that method too.
 */
@Entity(tableName = "effects")
data class EffectRecord(
    @PrimaryKey val id: String,
    val sourceId: String,
    val sourceName: String,
    val type: EffectType,
    val params: String?,
    val status: EffectStatus,
    val startedAt: Long,
    val targetName: String?,
    val targetId: String?,
    val date: String,
)

/**
 * Keyed by date alone, so StepDao.upsert overwrites the day's count instead of adding a second
 * row.
 */
@Entity(tableName = "step_records")
data class StepRecord(@PrimaryKey val date: String, val steps: Int)

/**
 * Not in the database's entity list; minutes and points default to 0 when not given.
 */
data class EffectLog(
    val id: String,
    val effectId: String,
    val sourceId: String,
    val sourceName: String,
    val effectType: EffectType,
    val date: String,
    val goalId: String,
    val targetName: String,
    val kind: EffectLogKind,
    val minutes: Int = 0,
    val points: Double = 0.0,
    val createdAt: Long,
)

data class ArchiveSummary(
    val summary: GoalArchive,
    val packages: List<String>,
    val usageByPackage: Map<String, Long>,
    val bonusPoints: Double,
    val effectLogs: List<EffectLog>,
)

data class DayRecordRow(val packageName: String, val appName: String, val usageMs: Long)

/**
 * Unlike DayRecordRow, which has the same fields, this is Serializable, so it can go into a
 * Bundle.
 */
data class DayRecord(val packageName: String, val appName: String, val usageMs: Long) : java.io.Serializable

/**
 * Room fills this by matching the column names of ArchiveDao.observeDailyArchives, so renaming a
 * field means changing that query.
 */
data class DailyArchiveAggregate(
    val date: String,
    val totalUsageMillis: Long,
    val pointsTotal: Double,
    val allPassed: Boolean,
)

/**
 * Filled the same way from GroupArchiveDao.observeDailyGroupArchives.
 */
data class DailyGroupArchiveAggregate(val date: String, val usageMillis: Long, val points: Double, val completed: Boolean)

/**
 * The default sets the low seven bits, which is 127.
 */
data class Schedule(val dayMask: Int = 0b1111111)

/** A tracked item's definition. */
data class AppRow(
    val id: String,
    val name: String,
    val category: String?,
    val icon: String?,
    val color: Long?,
    val weight: Double,
    val kind: TrackingKind,
    val dailyGoal: Int,
    val schedule: Schedule,
    val enabled: Boolean,
    val interval: Int,
    val position: Int,
)

/** A tracked item with its count for the window. */
data class AppStat(
    val id: String,
    val name: String,
    val category: String,
    val icon: String,
    val color: Long,
    val count: Int,
    val weight: Double,
    val kind: TrackingKind,
    val dailyGoal: Int,
    val schedule: Schedule,
    val enabled: Boolean,
    val interval: Int,
    val position: Int,
)

data class PackageLink(val ownerId: String, val packageName: String)

data class UsageSummary(
    val id: String,
    val name: String,
    val category: String?,
    val icon: String?,
    val color: Long?,
    val count: Int,
    val weight: Double,
    val kind: TrackingKind,
    val dailyGoal: Int,
    val schedule: Schedule,
    val enabled: Boolean,
    val interval: Int,
    val events: List<String>,
    val position: Int,
)

data class AppGroupInfo(val groupId: String, val groupName: String?, val color: Long?, val icon: String?, val excluded: Boolean)

/**
 * hourlyMillis is an array, so the generated equals and hashCode compare it by reference: two
 * summaries whose hourly values are equal still compare unequal.
 */
data class AppUsageSummary(val hourlyMillis: LongArray, val sessionCount: Int, val firstUsedAt: Long?, val lastUsedAt: Long?)

/** The limit an app is held to; also what AppStateResolver gives for an app. */
data class UsageLimit(val label: String?, val limitMillis: Long?)

data class SyncSummary(val addedCount: Int, val updatedCount: Int, val startDate: LocalDate, val endDate: LocalDate)

data class SyncOutcome(val summary: SyncSummary? = null, val error: Throwable? = null)

data class SourceStatus(val enabled: Boolean, val hasPrimary: Boolean, val hasSecondary: Boolean)

data class EffectParams(val extraMinutes: Int, val multiplier: Double)

/** The rows to store for one date in place of the stored ones. */
data class ArchiveRequest(val date: String, val goalArchives: List<GoalArchive>, val appArchives: List<AppDayArchive>)

data class ArchiveResult(val date: String, val rowsWritten: Int)

class EventInsights

class TrendData

class UsageArchiveException(message: String, val code: Int = 0) : Exception(message)

class SourceUnavailableException(message: String) : Exception(message)

/**
 * Reads and writes one day's run state by its recordDate key.
 */
@Dao
interface ContentStore {
    /**
     * Null for a date that has no state yet.
     */
    @Query("SELECT * FROM daily_archive_state WHERE recordDate = :date")
    suspend fun get(date: String): DailyArchiveState?

    @Upsert
    suspend fun upsert(state: DailyArchiveState)
}

@Dao
interface ArchiveCache {
    /**
     * Room tracks the table under the view, so the Flow emits again after each write to
     * daily_archive_state. It emits null while that table is empty, and for any key other than
     * 'main'.
     */
    @Query("SELECT * FROM archive_cache WHERE `key` = :key")
    fun observe(key: String): Flow<ArchiveCacheEntry?>
}

@Dao
abstract class ArchiveDao(val db: RoomDatabase) {
    /**
     * There is no ORDER BY, so the order is whatever SQLite returns.
     */
    @Query("SELECT date FROM daily_archives")
    abstract suspend fun allDates(): List<String>

    /**
     * The unique index on date allows at most one match.
     */
    @Query("SELECT * FROM daily_archives WHERE date = :date")
    abstract suspend fun find(date: String): DailyArchive?

    @Query("SELECT date, totalUsageMillis, pointsTotal, allPassed FROM daily_archives ORDER BY date")
    abstract fun observeDailyArchives(): Flow<List<DailyArchiveAggregate>>

    /**
     * REPLACE removes any row that clashes on id or on the unique date. Storing a new id for a
     * date that is already archived therefore drops the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(archive: DailyArchive)
}

@Dao
interface GroupArchiveDao {
    /**
     * groupId is matched against the goalId column; rows come with the oldest date first.
     */
    @Query("SELECT date, usageMillis, points, completed FROM daily_group_archives WHERE goalId = :groupId ORDER BY date")
    fun observeDailyGroupArchives(groupId: String): Flow<List<DailyGroupArchiveAggregate>>

    /**
     * Call this before insertAll to replace a day's goal rows, as ArchiveRequest describes.
     * Without it, a goal left out of the new list keeps its old row, because REPLACE only touches
     * rows whose keys clash.
     */
    @Query("DELETE FROM daily_group_archives WHERE date = :date")
    suspend fun deleteDay(date: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(archives: List<GoalArchive>)
}

@Dao
abstract class DailyAppArchiveDao(val db: RoomDatabase) {
    /**
     * Deletes only the listed packages for the date; an empty list deletes nothing.
     */
    @Query("DELETE FROM daily_app_archives WHERE date = :date AND packageName IN (:packages)")
    abstract suspend fun deletePackages(date: String, packages: List<String>)

    /**
     * REPLACE resolves clashes on id or on the unique triple of date, packageName and groupKey.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(rows: List<AppDayArchive>)

    /**
     * The date is matched against the buckets' dayKey.
     */
    @Query("DELETE FROM usage_buckets WHERE dayKey = :date")
    abstract suspend fun deleteBuckets(date: String)

    /**
     * A bucket with the same day, package and slot replaces the stored one, so its millis is
     * overwritten, not added to.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertBuckets(buckets: List<UsageBucket>)
}

@Dao
abstract class RuleDao(val db: RoomDatabase)

@Dao
abstract class StepDao(val db: RoomDatabase) {
    /**
     * Null for a date with no record.
     */
    @Query("SELECT * FROM step_records WHERE date = :date")
    abstract suspend fun get(date: String): StepRecord?

    @Upsert
    abstract suspend fun upsert(record: StepRecord)
}

@Dao
interface AppRowDao {
    /**
     * Returns the per-date app rows, at most one per goal, because date and goalId form the key.
     */
    @Query("SELECT * FROM daily_goal_apps WHERE date = :date")
    suspend fun forDate(date: String): List<DailyGoalApp>
}

@Dao
abstract class GoalDao(val db: RoomDatabase) {
    /**
     * Both ends are inclusive and a null endDate is open-ended, so a goal that ends on the given
     * date still counts.
     */
    @Query("SELECT * FROM goals WHERE startDate <= :date AND (endDate IS NULL OR endDate >= :date)")
    abstract suspend fun forDate(date: String): List<Goal>

    /**
     * The aliases label and limitMillis match UsageLimit's fields, and 25 limit minutes become
     * 1,500,000 ms. LIMIT 1 has no ORDER BY, so when several goals of the type cover the app, any
     * one of them is taken. No match gives null.
     */
    @Query(
        "SELECT g.name AS label, g.limitMinutes * 60000 AS limitMillis FROM goals g " +
            "JOIN goal_rules r ON r.goalId = g.id WHERE r.packageName = :packageName AND g.type = :type " +
            "AND g.startDate <= :date AND (g.endDate IS NULL OR g.endDate >= :date) LIMIT 1",
    )
    abstract suspend fun limitFor(packageName: String, date: String, type: GoalType): UsageLimit?
}

@Dao
abstract class PointsDao(val db: RoomDatabase) {
    /**
     * COALESCE turns the sum over no rows into 0, so the non-null Double return holds even when
     * there are no entries.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM points_ledger WHERE date = :date AND goalId = :goalId AND source = 'USAGE_EARN'")
    abstract suspend fun earnedFor(date: String, goalId: String): Double

    /** Every entry of the date except the usage earnings, which the archive computes itself. */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM points_ledger WHERE date = :date AND source != 'USAGE_EARN'")
    abstract suspend fun totalFor(date: String): Double

    /**
     * An entry with an id that is already stored replaces the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(entries: List<PointsEntry>)
}

@Dao
abstract class SessionDao(val db: RoomDatabase) {
    /**
     * Only the start time is tested against the half-open window [start, end). A session that
     * starts exactly at end stays, and so does one that starts before start and runs into the
     * window.
     */
    @Query("DELETE FROM usage_sessions WHERE packageName IN (:packages) AND startMillis >= :start AND startMillis < :end")
    abstract suspend fun deleteWindow(packages: List<String>, start: Long, end: Long)

    /**
     * Keyed by package and start time, so reading a session again with a later end updates it in
     * place.
     */
    @Upsert
    abstract suspend fun upsert(sessions: List<UsageInterval>)
}

/**
 * readRow reads by column position, so it expects the column order given in its comment. Only
 * columns 4, 7 and 8 are checked with isNull; the others are read as they are.
 */
@Dao
abstract class EffectDao(val db: RoomDatabase) {
    /** Reads a row of `SELECT id, sourceId, sourceName, type, params, status, startedAt, targetName, targetId, date`. */
    fun readRow(row: SQLiteStatement): EffectRecord =
        EffectRecord(
            row.getText(0), row.getText(1), row.getText(2), EffectType.valueOf(row.getText(3)),
            if (row.isNull(4)) null else row.getText(4), EffectStatus.valueOf(row.getText(5)), row.getLong(6),
            if (row.isNull(7)) null else row.getText(7), if (row.isNull(8)) null else row.getText(8), row.getText(9),
        )
}

@Dao
interface SettingsStore {
    /** Sessions of the item's apps that start in [start, end). */
    @Query(
        "SELECT COUNT(*) FROM usage_sessions WHERE startMillis >= :start AND startMillis < :end " +
            "AND packageName IN (SELECT packageName FROM goal_rules WHERE goalId = :id)",
    )
    /**
     * COUNT(*) gives 0 when no session matches.
     */
    suspend fun count(id: String, start: Long, end: Long): Int
}
