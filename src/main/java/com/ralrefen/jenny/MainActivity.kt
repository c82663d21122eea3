package com.ralrefen.jenny

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the guide: its layout holds the NavHostFragment on the guide's graph, which starts at
 * IntoFragment.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
