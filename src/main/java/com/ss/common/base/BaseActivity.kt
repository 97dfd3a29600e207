/*
 * Subclasses get PremiumChecker ready and a log helper tagged with their own class name.
 */
package com.ss.common.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ss.berris.impl.PremiumChecker
import com.ss.common.Logger

/**
 * Base of the app's own screens: premium state ready from onCreate, and a debug logger.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so code reached from it can already query PremiumChecker.
        PremiumChecker.init(this)
        super.onCreate(savedInstanceState)
    }

    fun log(msg: String) {
        Logger.d(javaClass.simpleName, msg)
    }

    fun logMessage(msg: String) {
        log(msg)
    }
}
