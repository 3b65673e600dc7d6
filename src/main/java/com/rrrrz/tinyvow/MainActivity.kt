package com.rrrrz.tinyvow

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

/** The start: creates the program's classes and shows its content. */
class MainActivity : Activity() {
    lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
    }

    companion object {
        @JvmField
        var REQUEST_CODE = 1001
    }
}
