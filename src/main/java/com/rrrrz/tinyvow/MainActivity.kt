package com.rrrrz.tinyvow

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import com.rrrrz.tinyvow.data.db.AppDatabase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.ArchiveRepository
import unnamed.CoroutineTask
import unnamed.LimitState
import unnamed.PreferenceKeys
import unnamed.runInScope

/** The start: creates the program's classes and shows its content. */
class MainActivity : Activity() {
    private val scope = MainScope()
    lateinit var content: LinearLayout
    lateinit var archiveRepository: ArchiveRepository
    val limitState = mutableStateOf<LimitState?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "app.db").build()
        archiveRepository = ArchiveRepository(applicationContext, database)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
        // The stored language names the notification channels.
        scope.launch {
            limitState.value = LimitState.load(PreferenceKeys.dataStore(this@MainActivity))
            CoroutineTask(this@MainActivity, limitState, null, 11).runInScope<Unit>()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var REQUEST_CODE = 1001
    }
}
