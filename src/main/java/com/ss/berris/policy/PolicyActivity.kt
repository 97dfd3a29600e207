/*
 * Builds its screen in code: a padded TextView of the policy string inside a ScrollView, under the
 * policy title.
 */
package com.ss.berris.policy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import aris.hacker.launcher.madrid.R

/**
 * Shows the app's privacy policy.
 */
class PolicyActivity : Activity() {

    companion object Launcher {

        /**
         * @param type which policy; 2 = privacy policy, the only one the app has
         */
        fun start(context: Context, type: Int) {
            // type is not read; every value opens the same screen.
            context.startActivity(Intent(context, PolicyActivity::class.java))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.privacy_policy_en)
        val text = TextView(this)
        text.setText(R.string.privacy_policy_text)
        // This is 16 dp in pixels, e.g. 48 px at density 3.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        // The ScrollView lets text longer than the screen be read.
        setContentView(ScrollView(this).apply { addView(text) })
    }

}
