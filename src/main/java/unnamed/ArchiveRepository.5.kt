package unnamed

import android.content.Context
import android.content.pm.PackageManager
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow

/**
 * eventInsights may be null while trendData is always present.
 */
data class EventInsightAndTrendBundle(
    val eventInsights: EventInsights?,
    val trendData: TrendData
)

/**
 * Repo 层：只处理数据逻辑，与页面无关。
 */
class ArchiveRepository(
    private val context: Context,
    private val database: AppDatabase,
    private val packageManager: PackageManager,
    private val ruleSource: RuleSource,
    private val settingsStore: SettingsStore,
    private val dispatchers: AppDispatchers,
    private val archiveDao: ArchiveDao = database.eventRecordDao(),
    private val groupArchiveDao: GroupArchiveDao = database.moduleRuleDao(),
    private val dailyAppArchiveDao: DailyAppArchiveDao = database.eventAppRuleDao(),
    private val eventStore: EventStore = database.appUsageSessionDao(),
    private val clockProvider: ClockProvider = RealClockProvider(),
    private val archiveCache: ArchiveCache = InMemoryArchiveCache(),
    private val contentStore: ContentStore = database.statisticsDao(),
    private val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io),
    private val usageFetcher: UsageFetcher,
) {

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
        // Any exception thrown inside this block, including a failed cast of the service, yields
        // null rather than 0, so callers can tell a failed query from zero usage.
        return runCatching {
            val usm = context.getSystemService("usagestats") as android.app.usage.UsageStatsManager
            val allAppsStats = usm.queryAndAggregateUsageStats(startMillis, endMillis)
            // Negative totals are clamped to 0 before summing: 3000, -5 and 2000 sum to 5000.
            allAppsStats
                .filterKeys { pkg ->
                    // 仅保留未被排除、且时间不晚于窗口开始的应用
                    val filter = AppFilterRepository.getInstance(context).loadFilter()
                    // A package counts only if it is not excluded and its sinceMillis is at or
                    // before the window start; one starting after startMillis is dropped entirely,
                    // not partly counted.
                    !filter.isExcluded(pkg) && filter.sinceMillis(pkg) <= startMillis
                }
                .values.sumOf { stats -> stats.totalTimeInForeground.coerceAtLeast(0L) }
        }.getOrNull()
    }

}
