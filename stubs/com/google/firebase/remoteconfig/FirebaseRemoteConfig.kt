// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config) FirebaseRemoteConfig: the members this app uses.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

/**
 * Remote config without a server: values are the in-app defaults (a defaults XML resource,
 * <defaultsMap><entry><key/><value/></entry></defaultsMap>); a fetch activates nothing new.
 */
class FirebaseRemoteConfig private constructor(private val context: Context) {

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            if (instance == null) {
                instance = FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext)
            }
            return instance!!
        }
    }

    private val defaults = HashMap<String, String>()
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    /**
     * The defaults become those of the XML resource.
     */
    fun setDefaultsAsync(resourceId: Int) {
        defaults.clear()
        val parser = context.resources.getXml(resourceId)
        var key: String? = null
        var value: String? = null
        var tag: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> {
                    if (tag == "key") key = parser.text.trim()
                    if (tag == "value") value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        if (key != null) defaults[key] = value ?: ""
                        key = null
                        value = null
                    }
                    tag = null
                }
            }
            event = parser.next()
        }
        parser.close()
    }

    /**
     * Sets these defaults; the other keys keep theirs.
     */
    fun setDefaultsAsync(values: Map<String, Any>) {
        // These values merge into the current defaults. Each of Firebase's setDefaultsAsync calls
        // replaces the whole set of defaults and returns a Task, not Unit.
        values.forEach { (key, value) -> defaults[key] = value.toString() }
    }

    /**
     * There is no server: nothing new is fetched or activated.
     */
    fun fetchAndActivate() {
    }

    fun getString(key: String): String {
        return defaults[key] ?: ""
    }

    fun getBoolean(key: String): Boolean {
        return getString(key).lowercase() in TRUE_VALUES
    }

    fun getLong(key: String): Long {
        return getString(key).trim().toLongOrNull() ?: 0L
    }
}
