package com.rrrrz.tinyvow

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import androidx.room.Room
import com.rrrrz.tinyvow.data.db.AppDatabase
import unnamed.ArchiveRepository

/** The start: creates the program's classes and shows its content. */
class MainActivity : Activity() {
    lateinit var content: LinearLayout
    lateinit var archiveRepository: ArchiveRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "app.db").build()
        archiveRepository = ArchiveRepository(applicationContext, database)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
    }

    companion object {
        @JvmField
        var REQUEST_CODE = 1001
    }
}
