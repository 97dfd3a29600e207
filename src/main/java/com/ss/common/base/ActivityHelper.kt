/*
 * Meant to run for each activity; the image loader skips a second init through its isInited check.
 */
package com.ss.common.base

import android.app.Activity
import com.google.firebase.FirebaseApp
import com.ss.common.WrapImageLoader

/**
 * Common setup of an activity: makes the shared services (Firebase, the image loader) ready.
 */
object ActivityHelper {
    @JvmStatic
    fun setup(activity: Activity) {
        FirebaseApp.initializeApp(activity)
        WrapImageLoader.getInstance().init(activity)
    }
}
