/*
 * Stores all entries as one JSON string. Every change reads the whole array, edits the list and
 * writes all of it back. The order survives as a field on each entry, and getInstantRun sorts by
 * that field.
 */
package indi.shinado.piping.pipes.impl.action.text

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved instant-run entries, kept in SharedPreferences as a JSON array.
 * init(context) must run before the entries are read or saved.
 */
object InstantRunFactory {
    private const val PREFS = "instant_runs"
    private const val KEY_ENTITIES = "entities"
    /**
     * Set by init; using the factory before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // applicationContext keeps the singleton from holding on to an activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * The saved entries in their saved order.
     */
    fun getInstantRun(): List<InstantEntity> = read().sortedBy { it.order }

    /**
     * Updates an equal saved entry, or adds the entity after the last one.
     */
    fun save(entity: InstantEntity) {
        val list = read()
        // indexOf uses data-class equality, which ignores order.
        val index = list.indexOf(entity)
        if (index >= 0) {
            // The replacement keeps this position in the list, but its stored order becomes the
            // entity's own order.
            list[index] = entity
        } else {
            // The next order is one past the highest, so orders 0, 1 and 4 give 5 and an empty
            // list gives 0.
            entity.order = (list.maxOfOrNull { it.order } ?: -1) + 1
            list.add(entity)
        }
        write(list)
    }

    fun delete(entity: InstantEntity) {
        val list = read()
        // Removes the first equal entry; nothing changes when no entry matches.
        list.remove(entity)
        write(list)
    }

    private fun read(): MutableList<InstantEntity> {
        // A missing key reads as an empty array.
        val array = JSONArray(prefs.getString(KEY_ENTITIES, "[]"))
        val list = mutableListOf<InstantEntity>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val entity = InstantEntity(o.getString("executable"), o.getString("name"), o.getString("type"))
            entity.order = o.getInt("order")
            list.add(entity)
        }
        return list
    }

    private fun write(list: List<InstantEntity>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject()
                    .put("executable", it.executable)
                    .put("name", it.name)
                    .put("type", it.type)
                    .put("order", it.order))
        }
        prefs.edit().putString(KEY_ENTITIES, array.toString()).apply()
    }
}
