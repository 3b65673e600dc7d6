/*
 * Declares the Room database over twelve entity tables and one view, with one DAO accessor per
 * group of queries; Room generates this class's implementation and every accessor.
 */
package com.rrrrz.tinyvow.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import unnamed.AppDayArchive
import unnamed.AppRowDao
import unnamed.ArchiveCache
import unnamed.ArchiveCacheEntry
import unnamed.ArchiveDao
import unnamed.ContentStore
import unnamed.DailyAppArchiveDao
import unnamed.DailyArchive
import unnamed.DailyArchiveState
import unnamed.DailyGoalApp
import unnamed.EffectDao
import unnamed.EffectRecord
import unnamed.Goal
import unnamed.GoalArchive
import unnamed.GoalDao
import unnamed.GoalRule
import unnamed.GroupArchiveDao
import unnamed.PointsDao
import unnamed.PointsEntry
import unnamed.RuleDao
import unnamed.SessionDao
import unnamed.SettingsStore
import unnamed.StepDao
import unnamed.StepRecord
import unnamed.UsageBucket
import unnamed.UsageInterval

/**
 * Room checks the schema against its stored identity hash when it opens the file, so changing any
 * entity or the view without raising version and giving a migration makes opening an existing
 * database fail.
 */
@Database(
    entities = [
        DailyArchiveState::class, DailyArchive::class, GoalArchive::class,
        AppDayArchive::class, UsageBucket::class, UsageInterval::class, PointsEntry::class, Goal::class,
        GoalRule::class, DailyGoalApp::class, EffectRecord::class, StepRecord::class,
    ],
    views = [ArchiveCacheEntry::class],
    version = 1,
    exportSchema = false,
)
/**
 * Every accessor returns a DAO bound to this one database, so all of them share its connections
 * and change tracking.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun ruleDao(): RuleDao
    abstract fun settingsDao(): SettingsStore
    abstract fun archiveDao(): ArchiveDao
    abstract fun groupArchiveDao(): GroupArchiveDao
    abstract fun dailyAppArchiveDao(): DailyAppArchiveDao
    abstract fun archiveCacheDao(): ArchiveCache
    abstract fun contentDao(): ContentStore
    abstract fun stepDao(): StepDao
    abstract fun appRowDao(): AppRowDao
    abstract fun goalDao(): GoalDao
    abstract fun pointsDao(): PointsDao
    abstract fun sessionDao(): SessionDao
    abstract fun effectDao(): EffectDao
}
