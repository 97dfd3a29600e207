/*
 * Shows one centred line, set_home_hint with the app name filled in, and closes on a tap; start
 * launches it only when asked.
 */
package com.ss.arison.a3is

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.ss.arison.R

/**
 * A page shown over the system's home settings: which entry to choose there. Tapping it closes it.
 */
class SetHomeHintActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hint = TextView(this)
        hint.gravity = Gravity.CENTER
        hint.text = getString(R.string.set_home_hint, getString(R.string.app_name))
        hint.setOnClickListener { finish() }
        // The text view is the whole content, so a tap anywhere on the page finishes it.
        setContentView(hint)
    }

    companion object {
        /**
         * With showHint false nothing is shown: the guide dialog has already given the steps.
         */
        fun start(context: Context, showHint: Boolean) {
            if (showHint) {
                // No new-task flag is added, so the context passed in must be an Activity.
                context.startActivity(Intent(context, SetHomeHintActivity::class.java))
            }
        }
    }
}
