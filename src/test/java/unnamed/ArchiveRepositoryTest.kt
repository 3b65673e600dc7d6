/*
 * Robolectric tests for ArchiveRepository against a fresh in-memory Room database. Usage events,
 * usage stats, the usage-access app-op, installed packages and step content providers are all
 * faked through Robolectric shadows. Setup rows for goals, rules, archives, effects, steps and the
 * points ledger go in as raw SQL through the open helper. Results are read back through DAOs, raw
 * queries and the repository's flows. Event times are offsets from the start of one fixed test day
 * in the system zone, measured in MIN and DAY. StepsProvider answers step queries for the test
 * that enables step sources.
 */
package unnamed

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import androidx.room.Room
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ArchiveRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets the tests call DAOs on the test thread. JUnit builds a new
     * instance per test, so each test gets its own empty database, closed after it.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ArchiveRepository(app, db)
    private val day = LocalDate.of(2026, 3, 4)
    /**
     * Midnight of the test day in the system default zone, in epoch millis; every event time is an
     * offset from it.
     */
    private val dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))

    @After
    fun close() = db.close()

    /**
     * execSQL binds the array to the ? marks in order.
     */
    private fun exec(sql: String, vararg args: Any?) = db.openHelper.writableDatabase.execSQL(sql, args)

    /**
     * Sets the usage-stats app-op for this app's own uid and package, the mode
     * hasUsageStatsPermission is tested against.
     */
    private fun setUsageAccess(mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun grantUsageAccess() = setUsageAccess(AppOpsManager.MODE_ALLOWED)

    /**
     * Registers a package with its ApplicationInfo filled in, so the package manager can resolve
     * it.
     */
    private fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            },
        )

    /**
     * One foreground stretch of the package, resumed at fromMinute and paused at toMinute, so 60
     * and 100 give 40 minutes.
     */
    private fun session(packageName: String, fromMinute: Long, toMinute: Long) {
        usage.addEvent(packageName, dayStart + fromMinute * MIN, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(packageName, dayStart + toMinute * MIN, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    private fun addGoal(id: String, type: GoalType, limitMinutes: Int, packageName: String) {
        // A daily usage goal with the given limit and no bonus, plus one rule tying it to
        // packageName.
        exec(
            "INSERT INTO goals (id, name, type, period, limitMinutes, bonusMinutes, pointsPerMinute, metric, stepGoal, " +
                "strictMode, level, icon, startDate, endDate) VALUES (?, ?, ?, 'DAILY', ?, 0, 1.0, 'USAGE', 0, 0, 1, NULL, '2026-01-01', NULL)",
            id, "Goal $id", type.name, limitMinutes,
        )
        exec("INSERT INTO goal_rules (goalId, packageName, createdAt, removedAt) VALUES (?, ?, 0, NULL)", id, packageName)
    }

    /**
     * Columns are filled by position in daily_archives' column order. The total lands in the
     * seventh value, and the fixed 3.0 is what the observed aggregate reports back.
     */
    private fun addDayArchive(date: String, totalMillis: Long) =
        exec(
            "INSERT INTO daily_archives VALUES (?, ?, 0, 0, 0, 0, ?, 0, 0, 0, 0, 0, 3.0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1.0, 0, 4, 0, 0)",
            "id-$date", date, totalMillis,
        )

    /**
     * Arguments follow the goal columns used in addGoal, so 2.0 sits in the pointsPerMinute place;
     * the goal tracks package a.
     */
    private fun goal(type: GoalType, limit: Int, bonus: Int = 0, metric: TrackingMetric = TrackingMetric.USAGE, stepGoal: Int = 0) =
        Goal("g", "Games", type, GoalPeriod.DAILY, limit, bonus, 2.0, metric, stepGoal, false, 1, null, "2026-01-01", null)
            .also { it.packages = listOf("a") }

    /**
     * Positional insert; status defaults to ACTIVE and startedAt defaults to 0.
     */
    private fun addEffect(id: String, type: EffectType, params: String?, status: EffectStatus = EffectStatus.ACTIVE, startedAt: Long = 0) =
        exec("INSERT INTO effects VALUES (?, 's', 'Shop', ?, ?, ?, ?, NULL, 'g', '2026-03-04')", id, type.name, params, status.name, startedAt)

    /**
     * Feeds buildSummary one package, a, used for usageMinutes from the start of the day. That
     * usage appears in both used maps and as a single interval.
     */
    private fun summarize(goal: Goal, usageMinutes: Long) = runBlocking {
        val used = mapOf("a" to usageMinutes * MIN)
        repository.buildSummary(
            "2026-03-04", goal, dayStart, dayStart + DAY, dayStart + DAY, 5L, 0, used, used, emptyMap(),
            mapOf("a" to listOf(UsageInterval("a", dayStart, dayStart + usageMinutes * MIN))), 0,
        )
    }

    @Test
    fun usageAccessIsGrantedOnlyWhenAllowed() {
        // MODE_DEFAULT counts as not granted; MODE_ALLOWED grants.
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        assertFalse(repository.hasUsageStatsPermission())
        grantUsageAccess()
        assertTrue(repository.hasUsageStatsPermission())
    }

    @Test
    fun observeFollowsTheDailyStateWrittenLast() = runBlocking {
        // withTimeout stops a wrong order of writes from hanging the test on first().
        withTimeout(10_000) {
            grantUsageAccess()
            val states = repository.observeDailyArchiveState()
            fun status(date: String) = states.map { it?.state }.filter { it?.recordDate == date }.map { it?.status }
            // Holding the archive lock keeps logUsage between its pending and its final write.
            AppCatalog.getInstance(app).runExclusive {
                launch { repository.logUsage(day, ArchiveTrigger.SPECIAL_SOURCE_UPDATED, "test", 1, ArchiveStatus.COMPLETE, null) }
                // Inside the lock only the pending write has happened, so the first matching state
                // is PENDING.
                assertEquals(ArchiveStatus.PENDING, status("2026-03-04").first())
            }
            // Leaving the lock lets logUsage finish, and the flow then shows COMPLETE.
            assertEquals(ArchiveStatus.COMPLETE, status("2026-03-04").first { it != ArchiveStatus.PENDING })
            repository.upsertDailyState(day.plusDays(1), ArchiveTrigger.SPECIAL_SOURCE_UPDATED, 0, ArchiveStatus.COMPLETE, null, null, 0L, null, null)
            // A direct upsert for the next day reaches the same flow.
            assertEquals(ArchiveStatus.COMPLETE, status("2026-03-05").first())
        }
    }

    @Test
    fun upsertDailyStateBumpsTheCountAndCarriesStoredFields() = runBlocking {
        repository.upsertDailyState(day, ArchiveTrigger.SPECIAL_SOURCE_UPDATED, 2, ArchiveStatus.FAILED, "E", "m", 5L, null, null)
        val first = db.contentDao().get("2026-03-04")!!
        // A first write counts one generation, and with no stored row passed, the source label is
        // UNKNOWN.
        assertEquals(1, first.generationCount)
        assertEquals("UNKNOWN", first.sourceLabel)
        repository.upsertDailyState(day, ArchiveTrigger.SPECIAL_SOURCE_UPDATED, 3, ArchiveStatus.COMPLETE, null, null, 6L, null, first.copy(firstSeenAt = 9L))
        val second = db.contentDao().get("2026-03-04")!!
        // Passing the stored row carries its firstSeenAt of 9 into the rewrite. The count goes to
        // 2, and the status and item count come from this call.
        assertEquals(listOf(2, 9L, ArchiveStatus.COMPLETE, 3), listOf(second.generationCount, second.firstSeenAt, second.status, second.itemCount))
    }

    @Test
    fun runLockedQueryImportsStepsAndRejectsBadDates() = runBlocking {
        repository.runLockedQuery("2026-03-04")
        // With step sources off, nothing is stored for the day.
        assertNull(db.stepDao().get("2026-03-04"))
        // A date that is not ISO text fails parsing.
        assertThrows(java.time.format.DateTimeParseException::class.java) { runBlocking { repository.runLockedQuery("4 March") } }
        app.getSharedPreferences("sources", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putString("primary", "content://steps.primary").putString("secondary", "content://steps.secondary").commit()
        // A source that does not answer fails the archive, and the caller sees it.
        assertThrows(SourceUnavailableException::class.java) { runBlocking { repository.runLockedQuery("2026-03-04") } }
        Robolectric.setupContentProvider(StepsProvider::class.java, "steps.primary")
        Robolectric.setupContentProvider(StepsProvider::class.java, "steps.secondary")
        // Each provider answers with its authority's length: 13 for the primary and 15 for the
        // secondary, so a stored 13 shows the primary's count.
        repository.runLockedQuery("2026-03-04")
        // Both sources answer; the primary's count is kept.
        assertEquals(StepRecord("2026-03-04", "steps.primary".length), db.stepDao().get("2026-03-04"))
    }

    @Test
    fun logDateEventsLogsArchivedDaysInsideTheRequestedWindow() = runBlocking {
        grantUsageAccess()
        // Ten archived days, but only those inside the window get logged.
        for (d in 1..10) addDayArchive("2026-05-%02d".format(d), 0L)
        val summary = SyncSummary(1, 0, LocalDate.of(2026, 5, 1), LocalDate.of(2026, 5, 10))
        repository.logDateEvents(summary, LocalDate.of(2026, 5, 3), LocalDate.of(2026, 5, 8))
        val logged = (1..10).filter { db.contentDao().get("2026-05-%02d".format(it)) != null }
        // The window is inclusive at both ends: days 3 to 8, six days.
        assertEquals((3..8).toList(), logged)
        assertEquals(ArchiveStatus.COMPLETE, db.contentDao().get("2026-05-03")!!.status)
        repository.logDateEvents(summary.copy(addedCount = 0), null, null)
        // With no window and addedCount 0, the first day stays unlogged.
        assertNull(db.contentDao().get("2026-05-01"))
    }

    @Test
    fun companionTotalsClipIntervalsAndBuildsHourlyRows() {
        val intervals = mapOf("a" to listOf(UsageInterval("a", 900, 1300), UsageInterval("a", 2500, 2600)))
        // The window is 1000 to 2000: 900..1300 counts 300, 2500..2600 falls outside, and b has no
        // intervals, so the total is 300.
        assertEquals(300L, ArchiveRepository.totalUsageMillis(listOf("a", "b"), intervals, 1000, 2000))
        // A reversed window gives 0 rather than a negative total.
        assertEquals(0L, ArchiveRepository.totalUsageMillis(listOf("a"), intervals, 2000, 1000))
        val hourly = LongArray(24) { it.toLong() }
        val row = ArchiveRepository.buildAppArchive("d", "a", "A", null, AppUsageSummary(hourly, 2, 1L, 5L), 10L, 1, 0.5, null, 3L)
        // With no group the row gets the __ungrouped__ key. hour23 is the last hourly value, 23,
        // and updatedAt is the last argument.
        assertEquals(listOf("__ungrouped__", false, 23L, 3L), listOf(row.groupKey, row.grouped, row.hour23, row.updatedAt))
    }

    @Test
    fun rebuildArchiveStoresTheDayGoalsRowsAndBuckets() = runBlocking {
        grantUsageAccess()
        install("com.game")
        addGoal("g1", GoalType.CONTROL, 30, "com.game")
        // Forty minutes of the game from minute 60 to 100, and two of the chat from 200 to 202.
        session("com.game", 60, 100)
        session("com.chat", 200, 202)
        repository.rebuildArchive(day)
        val archive = db.archiveDao().find("2026-03-04")!!
        // Total 42 min and control 40 min, since only the game has a goal rule. There is one goal
        // and one app over five minutes, and control is not completed because 40 exceeds the limit
        // of 30.
        assertEquals(listOf(42 * MIN, 40 * MIN, 1L, 1L, 0L), listOf(archive.totalUsageMillis, archive.controlUsageMillis, archive.goalCount, archive.overFiveMinutesCount, archive.controlCompleted).map { it.toLong() })
        val records = repository.loadDayRecords("2026-03-04") as List<*>
        assertEquals(listOf(DayRecord("com.game", "com.game", 40 * MIN), DayRecord("com.chat", "com.chat", 2 * MIN)), records)
        val buckets = db.query("SELECT slot, millis FROM usage_buckets WHERE packageName = 'com.game' ORDER BY slot", null)
        val slots = buckets.use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) to c.getLong(1) else null }.toList() }
        // Buckets are five minutes wide, so minutes 60 to 100 fill slots 12 through 19 with 5 min
        // each.
        assertEquals((12..19).map { it to 5 * MIN }, slots)
    }

    @Test
    fun rebuildArchiveRefusesWhatLooksLikeLostData() = runBlocking {
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        // Without usage access the rebuild fails.
        assertThrows(UsageArchiveException::class.java) { runBlocking { repository.rebuildArchive(day) } }
        grantUsageAccess()
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.game")
                .setFirstTimeStamp(dayStart + MIN).setLastTimeStamp(dayStart + 2 * MIN).setTotalTimeInForeground(MIN).build(),
        )
        val lost = assertThrows(UsageArchiveException::class.java) { runBlocking { repository.rebuildArchive(day) } }
        // Usage stats report foreground time while no events exist, and that rebuild is refused.
        assertTrue(lost.message!!.contains("history is empty"))
        addDayArchive("2026-03-05", 5 * MIN)
        val empty = assertThrows(UsageArchiveException::class.java) { runBlocking { repository.rebuildArchive(day.plusDays(1)) } }
        // A stored archive of 5 min for the next day, with no events there, is refused as well.
        assertTrue(empty.message!!.startsWith("Refusing"))
    }

    @Test
    fun logUsageRecordsSuccessAndFailure() = runBlocking {
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        assertThrows(UsageArchiveException::class.java) {
            runBlocking { repository.logUsage(day, ArchiveTrigger.SPECIAL_SOURCE_UPDATED, "test", 1, ArchiveStatus.COMPLETE, null) }
        }
        val failed = db.contentDao().get("2026-03-04")!!
        // The failure is stored as FAILED, with one generation, the exception's simple name as
        // summary, and no sessions.
        assertEquals(listOf(ArchiveStatus.FAILED, 1, "UsageArchiveException", 0), listOf(failed.status, failed.generationCount, failed.summary, failed.arkSessionCount))
        grantUsageAccess()
        repository.logUsage(day, ArchiveTrigger.SPECIAL_SOURCE_UPDATED, "test", 1, ArchiveStatus.COMPLETE, null)
        val done = db.contentDao().get("2026-03-04")!!
        // Success rewrites the same day with generation 2, the passed label, and the passed 1 as
        // the session count.
        assertEquals(listOf(ArchiveStatus.COMPLETE, 2, "test", 1), listOf(done.status, done.generationCount, done.sourceLabel, done.arkSessionCount))
    }

    @Test
    fun aggregateUsageMergesItemsFiltersHiddenAppsAndSortsByCount() = runBlocking {
        // hidden.app is marked hidden in the catalog preferences.
        app.getSharedPreferences("app_catalog", Context.MODE_PRIVATE).edit().putStringSet("hidden", setOf("hidden.app")).commit()
        fun row(id: String, kind: TrackingKind = TrackingKind.APP_USAGE) = AppRow(id, "row $id", null, null, null, 1.0, kind, 10, Schedule(), true, 5, 0)
        fun stat(id: String, count: Int) = AppStat(id, "stat $id", "c", "i", 1L, count, 2.0, TrackingKind.APP_USAGE, 10, Schedule(), true, 5, 1)
        val result = repository.aggregateUsage(
            listOf(row("a"), row("b"), row("h"), row("s", TrackingKind.STEPS)),
            listOf(PackageLink("a", "x.app"), PackageLink("h", "hidden.app"), PackageLink("s", "hidden.app")),
            listOf(stat("b", 9), stat("e", 3)),
            mapOf("b" to listOf(PackageLink("b", "y.app"))),
            0, DAY,
        )
        // h is dropped because its only link is hidden, while s, a STEPS row on the same package,
        // stays. Stat rows lead by count, 9 before 3, followed by the plain rows a and s.
        assertEquals(listOf("b", "e", "a", "s"), result.map { it.id })
        // b takes its events from the link map and its name and count from its stat; a's count is
        // 0.
        assertEquals(listOf(listOf("y.app"), "stat b", 9, 0), listOf(result[0].events, result[0].name, result[0].count, result[2].count))
    }

    @Test
    fun buildSummaryAppliesBonusExtraTimeToleranceAndPeriodPass() {
        addEffect("t", EffectType.TIME_ADD, """{"extraMinutes":15}""")
        // Limit 60 plus bonus 10 plus extra time 15 makes 85 min. 88 min used is 3 over, and the
        // goal is still completed.
        val within = summarize(goal(GoalType.CONTROL, 60, bonus = 10), 88)
        assertEquals(listOf(85 * MIN, 3 * MIN, true), listOf(within.summary.limitMillis, within.summary.overLimitMillis, within.summary.completed))
        assertEquals(15, within.effectLogs.single().minutes)
        val partUsed = summarize(goal(GoalType.CONTROL, 60, bonus = 10), 80)
        // At 80 min, 10 of the 15 extra minutes were used: 80 minus the 70 of limit and bonus.
        assertEquals(EffectLogKind.EXTRA_TIME_USED to 10, partUsed.effectLogs.single().let { it.kind to it.minutes })
        // 91 min is 6 over and not completed, so the cut lies between 3 and 6 over.
        assertFalse(summarize(goal(GoalType.CONTROL, 60, bonus = 10), 91).summary.completed)
        addEffect("p", EffectType.PERIOD_PASS, null)
        val passed = summarize(goal(GoalType.CONTROL, 60, bonus = 10), 200)
        assertTrue(passed.summary.completed)
        // The pass exempts 200 minus 85, or 115 minutes, and the goal counts as completed.
        assertEquals(115, passed.effectLogs.single { it.kind == EffectLogKind.PERIOD_PASS_EXEMPTED }.minutes)
    }

    @Test
    fun buildSummaryPointsForEncourageDoublePointsAndSteps() {
        val plain = summarize(goal(GoalType.ENCOURAGE, 30), 40)
        assertEquals(listOf(140.0, true, 10000), listOf(plain.summary.points, plain.summary.completed, plain.summary.sortKey))
        // The expired effect is ignored, so only the active one with startedAt 1 applies.
        addEffect("old", EffectType.DOUBLE_POINTS_DAY, """{"multiplier":2}""", EffectStatus.EXPIRED)
        addEffect("now", EffectType.DOUBLE_POINTS_DAY, """{"multiplier":2}""", startedAt = 1)
        val doubled = summarize(goal(GoalType.ENCOURAGE, 30), 40)
        // The multiplier 2 doubles 140 to 280, and the extra 140 is reported as bonus.
        assertEquals(listOf(280.0, 140.0), listOf(doubled.summary.points, doubled.bonusPoints))
        assertEquals("now" to 140.0, doubled.effectLogs.single().let { it.effectId to it.points })
        exec("INSERT INTO step_records VALUES ('2026-03-04', 6000)")
        exec("INSERT INTO points_ledger (id, timestamp, date, source, amount, goalId, createdAt) VALUES ('e', 0, '2026-03-04', 'USAGE_EARN', 12.5, 'g', 0)")
        val steps = summarize(goal(GoalType.ENCOURAGE, 30, metric = TrackingMetric.STEPS, stepGoal = 5000), 0)
        // For a steps goal, 6000 steps meet 5000, and the points come from the ledger's 12.5
        // entry.
        assertEquals(listOf(true, 12.5), listOf(steps.summary.completed, steps.summary.points))
        // The same 6000 steps fall short of 7000.
        assertFalse(summarize(goal(GoalType.ENCOURAGE, 30, metric = TrackingMetric.STEPS, stepGoal = 7000), 0).summary.completed)
    }

    @Test
    fun runInTransactionReplacesTheDateRowsAndObserversSeeThem() = runBlocking {
        val summary = summarize(goal(GoalType.CONTROL, 60), 10).summary
        val row = ArchiveRepository.buildAppArchive("2026-03-04", "a", "App A", null, AppUsageSummary(LongArray(24), 1, 0, 1), 10 * MIN, 1, 1.0, null, 0)
        val result = repository.runInTransaction(ArchiveRequest("2026-03-04", listOf(summary), listOf(row)))
        // One summary and one app row make a count of 2.
        assertEquals(ArchiveResult("2026-03-04", 2), result)
        assertEquals(listOf(DayRecordRow("a", "App A", 10 * MIN)), repository.observeDailyAppArchives("2026-03-04").first())
        // The goal id g comes from the goal helper.
        assertEquals(listOf(DailyGroupArchiveAggregate("2026-03-04", 10 * MIN, 0.0, true)), repository.observeDailyGroupArchives("g").first())
        addDayArchive("2026-03-04", 7L)
        // The raw row's total of 7 and its fixed 3.0 come back in the aggregate.
        assertEquals(listOf(DailyArchiveAggregate("2026-03-04", 7L, 3.0, true)), repository.observeDailyArchives("2026-03-04").first())
        // Without a date the flow lists every archived day, here only the test day.
        assertEquals(listOf("2026-03-04"), repository.observeDailyArchives().first().map { it.date })
    }

    @Test
    fun totalForegroundTimeSkipsExcludedAppsAndClampsNegatives() = runBlocking {
        app.getSharedPreferences("app_filter", Context.MODE_PRIVATE).edit().putStringSet("excluded", setOf("ex.app")).commit()
        // ex.app is excluded through preferences, and b.app reports a negative time.
        for ((name, millis) in listOf("a.app" to 3000L, "b.app" to -5L, "ex.app" to 9000L)) {
            usage.addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(name)
                    .setFirstTimeStamp(dayStart + 1).setLastTimeStamp(dayStart + 2).setTotalTimeInForeground(millis).build(),
            )
        }
        // 3000 plus b.app's -5 clamped to 0, with ex.app's 9000 skipped, gives 3000.
        assertEquals(3000L, repository.getTotalForegroundTime(dayStart, dayStart + DAY))
    }

    companion object {
        /**
         * One minute and one day in milliseconds: 60,000 and 86,400,000.
         */
        const val MIN = 60000L
        const val DAY = 86400000L
    }
}

/** A step source that answers the first requested date with its authority's length as the count. */
class StepsProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * args!! fails for a query with no selection arguments. The row's date is the first argument
     * and its count is the authority's length.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("date", "steps")).apply { addRow(arrayOf<Any>(args!![0], uri.authority!!.length)) }

    /**
     * The provider only answers queries; the other operations do nothing.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
