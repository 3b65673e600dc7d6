/*
 * Room queries and write blocks for a daily usage archive, built on queryRows, which prepares a
 * statement, binds arguments by position (Long as integer, anything else as its text) and maps
 * each row. Each query class is a function object whose label picks one SQL branch, and any other
 * label throws IllegalArgumentException through unknownLabel. The connection blocks fit
 * observeTables, which reruns a block whenever a listed table changes. ArchiveWriter and
 * ArchiveTransactionBlock clear a date's rows and then insert replacements; only
 * ArchiveTransactionBlock opens a Room transaction itself.
 */
package unnamed

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.withTransaction
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.Continuation

/** Runs [sql] with [args] bound in order and maps every result row with [row]. */
internal fun <T> SQLiteConnection.queryRows(sql: String, vararg args: Any, row: (SQLiteStatement) -> T): List<T> =
    prepare(sql).use { statement ->
        args.forEachIndexed { index, arg ->
            when (arg) {
                is Long -> statement.bindLong(index + 1, arg)
                else -> statement.bindText(index + 1, arg.toString())
            }
        }
        // Bind positions use index + 1 because SQLite parameters count from 1. step() returns
        // false once rows run out, so no match gives an empty list, and use closes the statement
        // even when row throws.
        buildList { while (statement.step()) add(row(statement)) }
    }

/** A flow that runs [block] again whenever one of [tables] changes. */
fun <R> observeTables(db: RoomDatabase, tables: Array<String>, block: (SQLiteConnection) -> R): Flow<R> =
    createFlow(db, false, tables, block)

/**
 * The Nothing return type lets this call stand in a when branch of any result type.
 */
private fun unknownLabel(label: Int): Nothing = throw IllegalArgumentException("No body for label $label")

/** 14 loads the goal rules; 19 maps a rule and 20 a day's goal app to its package name. */
class RowMappers<R>(private val label: Int) : (Any?) -> R {
    // The cast to the erased R is not checked here, so a caller that picks the wrong R gets a
    // ClassCastException only where the value is used.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): R =
        when (label) {
            // A NULL removedAt stays null; loadGoals reads null as a rule that was never removed.
            14 -> (p1 as SQLiteConnection).queryRows("SELECT goalId, packageName, createdAt, removedAt FROM goal_rules") {
                GoalRule(it.getText(0), it.getText(1), it.getLong(2), if (it.isNull(3)) null else it.getLong(3))
            }
            19 -> (p1 as GoalRule).packageName
            // A missing package name becomes the empty string.
            20 -> (p1 as DailyGoalApp).packageName ?: ""
            else -> unknownLabel(label)
        } as R
}

/** 0: the days archived for the goal before this date. */
class GoalQueries(private val label: Int, private val date: String, private val goalId: String) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int =
        when (label) {
            // COUNT(*) always yields exactly one row, so single() cannot fail on an empty table.
            // The date < ? test compares text, so it follows calendar order only for fixed-width
            // dates such as LocalDate's ISO text.
            0 -> connection.queryRows("SELECT COUNT(*) FROM daily_group_archives WHERE goalId = ? AND date < ?", goalId, date) {
                it.getInt(0)
            }.single()
            else -> unknownLabel(label)
        }
}

/** 3: every points entry of the date, usage earnings included. */
class PointsQueries(private val label: Int, private val date: String) : (SQLiteConnection) -> Double {
    override fun invoke(connection: SQLiteConnection): Double =
        when (label) {
            // COALESCE turns the NULL sum of a date with no entries into 0.0.
            3 -> connection.queryRows("SELECT COALESCE(SUM(amount), 0) FROM points_ledger WHERE date = ?", date) {
                it.getDouble(0)
            }.single()
            else -> unknownLabel(label)
        }
}

/** 2: the goals that run on the date. */
class GoalCountQueries(private val label: Int, private val date: String) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int =
        when (label) {
            // The date is bound twice, once for each placeholder; a NULL endDate counts as a goal
            // with no end.
            2 -> connection.queryRows(
                "SELECT COUNT(*) FROM goals WHERE startDate <= ? AND (endDate IS NULL OR endDate >= ?)", date, date,
            ) { it.getInt(0) }.single()
            else -> unknownLabel(label)
        }
}

/** 2: the stored sessions that start in [start, end). */
class SessionQueries(private val start: Long, private val end: Long, private val label: Int) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int =
        when (label) {
            // The window is half-open: with start 0 and end 3600000, a session starting at 3600000
            // belongs to the next window.
            2 -> connection.queryRows("SELECT COUNT(*) FROM usage_sessions WHERE startMillis >= ? AND startMillis < ?", start, end) {
                it.getInt(0)
            }.single()
            else -> unknownLabel(label)
        }
}

/** 18: the step record of the date, or null. */
class StringQueryBlock(private val label: Int, private val date: String) : (SQLiteConnection) -> StepRecord? {
    override fun invoke(connection: SQLiteConnection): StepRecord? =
        when (label) {
            // firstOrNull gives null when the date has no record, and the first row SQLite returns
            // when it has several.
            18 -> connection.queryRows("SELECT date, steps FROM step_records WHERE date = ?", date) {
                StepRecord(it.getText(0), it.getInt(1))
            }.firstOrNull()
            else -> unknownLabel(label)
        }
}

/** 0: the effects of the date that target the goal or every goal. */
class EffectQueryBlock(
    private val goalId: String,
    private val date: String,
    private val dao: EffectDao,
    private val label: Int,
) : (SQLiteConnection) -> List<EffectRecord> {
    override fun invoke(connection: SQLiteConnection): List<EffectRecord> =
        when (label) {
            // A NULL targetId matches every goal. dao.readRow receives the statement with the
            // columns in this select order, so the two must change together.
            0 -> connection.queryRows(
                "SELECT id, sourceId, sourceName, type, params, status, startedAt, targetName, targetId, date FROM effects " +
                    "WHERE date = ? AND (targetId IS NULL OR targetId = ?) ORDER BY startedAt",
                date, goalId, row = dao::readRow,
            )
            else -> unknownLabel(label)
        }
}

/** 22: an effect's type name. */
class IndexedTransform(private val label: Int) : (EffectRecord) -> CharSequence {
    override fun invoke(effect: EffectRecord): CharSequence =
        when (label) {
            22 -> effect.type.name
            else -> unknownLabel(label)
        }
}

/**
 * Grouping by name as well as package gives one app two rows if its name changed within the day.
 * Equal totals fall back to package order, so apps a and b with 5 minutes each come out a, then b.
 */
private fun readDayRecords(connection: SQLiteConnection, date: String): List<DayRecordRow> =
    connection.queryRows(
        "SELECT packageName, appName, SUM(totalMillis) FROM daily_app_archives WHERE date = ? " +
            "GROUP BY packageName, appName ORDER BY SUM(totalMillis) DESC, packageName",
        date,
    ) { DayRecordRow(it.getText(0), it.getText(1), it.getLong(2)) }

/** 12: the date's app rows, one per app, most used first. */
class DaoQueryBlock(private val label: Int, private val date: String, val dao: DailyAppArchiveDao) :
    (SQLiteConnection) -> List<DayRecordRow> {
    override fun invoke(connection: SQLiteConnection): List<DayRecordRow> =
        when (label) {
            12 -> readDayRecords(connection, date)
            else -> unknownLabel(label)
        }
}

/** 10: the date's day archive totals; 19: the date's app rows. */
class DateQueryBlock(private val label: Int, private val date: String) : (SQLiteConnection) -> List<Any> {
    override fun invoke(connection: SQLiteConnection): List<Any> =
        when (label) {
            // One row is read per matching archive, and getBoolean reads the stored allPassed
            // column.
            10 -> connection.queryRows("SELECT date, totalUsageMillis, pointsTotal, allPassed FROM daily_archives WHERE date = ?", date) {
                DailyArchiveAggregate(it.getText(0), it.getLong(1), it.getDouble(2), it.getBoolean(3))
            }
            // This branch returns the same rows as DaoQueryBlock's label 12.
            19 -> readDayRecords(connection, date)
            else -> unknownLabel(label)
        }
}

/** Writes a rebuilt day: ledger entries, app rows, buckets, sessions, goal results and the day archive. */
class ArchiveWriter(
    private val reconciliation: List<PointsEntry>,
    private val repository: ArchiveRepository,
    private val dateKey: String,
    private val appRows: List<AppDayArchive>,
    private val otherRows: List<UsageBucket>,
    private val events: List<UsageInterval>,
    private val summaries: List<GoalArchive>,
    private val goalPackages: List<String>,
    private val archive: DailyArchive,
    private val reportedPackages: Set<String>,
    private val dayStart: Long,
    private val queryEnd: Long,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend () -> Unit {
    /**
     * invoke opens no transaction of its own, so all-or-nothing behaviour depends on the caller
     * running it inside one.
     */
    override suspend fun invoke() {
        val database = repository.database
        // Ledger entries are added without clearing the date first.
        database.pointsDao().insertAll(reconciliation)
        // App rows of goal and reported apps are replaced; the stored rows of other apps stay.
        database.dailyAppArchiveDao().deletePackages(dateKey, (goalPackages + reportedPackages).distinct())
        // This insert must follow the delete above, or the new rows of those packages would be
        // removed.
        database.dailyAppArchiveDao().insertAll(appRows)
        // All of the date's buckets are cleared before the rebuilt ones go in.
        database.dailyAppArchiveDao().deleteBuckets(dateKey)
        database.dailyAppArchiveDao().insertBuckets(otherRows)
        // Stored sessions of reported apps in the rebuilt window are cleared before the fresh
        // events are upserted.
        database.sessionDao().deleteWindow(reportedPackages.toList(), dayStart, queryEnd)
        database.sessionDao().upsert(events)
        // The date's goal results are replaced as a whole.
        database.groupArchiveDao().deleteDay(dateKey)
        database.groupArchiveDao().insertAll(summaries)
        // The day archive is written last, after every row it summarizes.
        database.archiveDao().insert(archive)
    }
}

/** Replaces a date's goal results and app rows with the request's in one transaction. */
class ArchiveTransactionBlock(
    private val repository: ArchiveRepository,
    private val request: ArchiveRequest,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<ArchiveResult>?,
) : suspend (CoroutineScope) -> ArchiveResult {
    override suspend fun invoke(scope: CoroutineScope): ArchiveResult {
        val database = repository.database
        // If any of the four steps throws, withTransaction rolls back all of them and the
        // exception propagates, so no result is returned.
        database.withTransaction {
            database.groupArchiveDao().deleteDay(request.date)
            database.groupArchiveDao().insertAll(request.goalArchives)
            // Only packages present in the request lose their rows; the date's other app rows
            // stay.
            database.dailyAppArchiveDao().deletePackages(request.date, request.appArchives.map { it.packageName })
            database.dailyAppArchiveDao().insertAll(request.appArchives)
        }
        // The count is the number of rows in the request, not rows changed: 3 goal archives and 5
        // app rows give 8.
        return ArchiveResult(request.date, request.goalArchives.size + request.appArchives.size)
    }
}
