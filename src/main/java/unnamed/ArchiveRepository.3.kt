package unnamed

import android.content.Context
import java.time.LocalDate

/**
 * Records sync runs per day and aggregates per-app usage into summaries.
 */
class ArchiveRepository(
    val context: Context,
    val archiveStore: ArchiveStore,
    val database: UsageDatabase,
    val eventStore: EventStore,
    val contentStore: ContentStore,
    val ledgerStore: LedgerStore,
    val archiveProvider: ArchiveProvider,
    val archiveCache: ArchiveCache,
    val logger: AppLogger,
    val aggregator: UsageAggregator,
    val settingsStore: SettingsStore,
    val backgroundScope: BackgroundScope,
    val dispatcherProvider: DispatcherProvider,
) {

    /**
     * One record per calendar day, keyed by the ISO date string, so repeated runs on the same day
     * update the same record.
     */
    suspend fun logUsage(date: LocalDate, type: TriggerType, source: String, attempt: Int, status: SyncStatus, error: Throwable?) {
        val id = date.toString()
        val snapshot = contentStore.find(id)

        val now = System.currentTimeMillis()
        // Mark the run as pending before doing the work.
        contentStore.insert(
            SyncRecord(
                id,
                SyncStatus.PENDING,
                (snapshot?.runCount ?: 0) + 1,
                type.name,
                now,
                snapshot?.finishedAt ?: 0L,
                "",
                "",
                snapshot?.source ?: "UNKNOWN",
                attempt,
                zoneId().id,
                snapshot?.completedCount ?: 0,
                now,
            ),
        )
        try {
            // If archiving throws, the catch records the failure and rethrows, so the pending
            // record is always replaced.
            AppCatalog.getInstance(context).runExclusive { archiveDay(date) }

            val finishedAt = System.currentTimeMillis()
            // Uses the same run count as the pending record, so one call raises it by one. Only
            // this success path raises the completed count.
            contentStore.insert(
                SyncRecord(
                    id,
                    status,
                    (snapshot?.runCount ?: 0) + 1,
                    type.name,
                    now,
                    finishedAt,
                    error?.javaClass?.simpleName ?: "",
                    error?.message ?: "",
                    source,
                    attempt,
                    zoneId().id,
                    (snapshot?.completedCount ?: 0) + 1,
                    finishedAt,
                ),
            )
        } catch (t: Throwable) {
            // SourceUnavailableException gets its own status. Every other throwable counts as
            // FAILED.
            val failedStatus = if (t is SourceUnavailableException) SyncStatus.SOURCE_UNAVAILABLE else SyncStatus.FAILED
            recordFailure(date, type, attempt, failedStatus, t.javaClass.simpleName, t.message ?: "", now, (snapshot?.runCount ?: 0) + 1, snapshot)
            throw t
        }
    }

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
        // Union of ids with row ids first. For example, rows [a, b] and stats [b, c] give a, b, c,
        // each taken once.
        for (id in (rows.map { it.id } + stats.map { it.id }).distinct()) {
            val row = rowsById[id]
            val stat = statsById[id]
            if (row == null && stat == null) continue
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
            // Keeps only packages that are not hidden and were last used before the window end.
            val events = packages.filter { !apps.isHidden(it) && apps.lastUsed(it) < end }
            // Entries whose packages were all filtered out are dropped, except for step tracking.
            if (packages.isNotEmpty() && events.isEmpty() && (stat?.kind ?: row?.kind) != TrackingKind.STEPS) continue
            // Falls back to the stored count for the window when there is no stat.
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
        // The sort is stable, so entries with equal counts keep the id order above.
        return summaries.sortedWith(compareByDescending { it.count })
    }

}
