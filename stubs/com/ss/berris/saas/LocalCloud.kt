// Stands in for the LeanCloud backend (storage side): tables are kept on the device in SharedPreferences,
// one JSON array of records per table; each record is a JSON object holding its "objectId".
package com.ss.berris.saas

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal object LocalCloud {

    // the real SDK is initialised with the application at start; this stand-in takes the running application
    private fun prefs(): SharedPreferences {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        return app.getSharedPreferences("leancloud_local", Context.MODE_PRIVATE)
    }

    fun records(table: String): List<JSONObject> {
        val array = JSONArray(prefs().getString(table, "[]"))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * Adds [fields] as a new record (no objectId) or merges them into the record with that objectId.
     * @return the objectId, or null when no record has the given objectId
     */
    fun save(table: String, fields: JSONObject): String? {
        val all = records(table).toMutableList()
        val id = fields.optString("objectId", "")
        val record = if (id.isEmpty()) {
            JSONObject().put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24)).also { all.add(it) }
        } else {
            all.firstOrNull { it.optString("objectId") == id } ?: return null
        }
        fields.keys().forEach { if (it != "objectId") record.put(it, fields.get(it)) }
        prefs().edit().putString(table, JSONArray(all).toString()).apply()
        return record.getString("objectId")
    }

    /**
     * Delivers a result on the main looper, as the SDK does after a network call.
     */
    fun post(r: () -> Unit) {
        Handler(Looper.getMainLooper()).post(r)
    }

}
