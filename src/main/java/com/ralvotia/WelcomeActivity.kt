package com.ralvotia

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ralvotia.helpers.PrefManager

/**
 * Shows the tutorial on the first launch or when "watchTutorial" is set, and otherwise goes
 * straight on to MainActivity. It finishes itself, so Back never returns here.
 */
class WelcomeActivity : AppCompatActivity() {
    private lateinit var prefManager: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        val watchTutorial = intent.getBooleanExtra("watchTutorial", false)

        if (!watchTutorial && !prefManager.isFirstTimeLaunch) {
            launchMainActivity()
            return
        }

        setContentView(R.layout.activity_welcome)
        val goOnButton = findViewById<Button>(R.id.button_welcome_go_on)
        goOnButton.setOnClickListener { launchMainActivity() }
    }

    /**
     * Once the tutorial was shown or skipped, later launches no longer count as the first one.
     */
    private fun launchMainActivity() {
        prefManager.isFirstTimeLaunch = false
        startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
        finish()
    }
}
