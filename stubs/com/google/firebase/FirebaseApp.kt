// Stand-in for Firebase (com.google.firebase:firebase-common) FirebaseApp: the members this app uses.
package com.google.firebase

import android.content.Context

/**
 * The default app; initializeApp(context) must run before Firebase services are used.
 */
class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var instance: FirebaseApp? = null

        /**
         * This always creates the app, with nothing read from resources. Firebase's
         * initializeApp(Context) returns null when no options can be read from the app's
         * resources.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            if (instance == null) {
                instance = FirebaseApp(context.applicationContext)
            }
            return instance!!
        }

        @JvmStatic
        fun getInstance(): FirebaseApp {
            return instance
                ?: throw IllegalStateException("Default FirebaseApp is not initialized. Call FirebaseApp.initializeApp(Context) first.")
        }
    }
}
