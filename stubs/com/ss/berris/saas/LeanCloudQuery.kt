// Stands in for a LeanCloud AVQuery on the local store (LocalCloud): find() returns the records of the
// table that match every equalTo; callbacks come on the main looper.
package com.ss.berris.saas

import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import org.json.JSONObject

class LeanCloudQuery {

    private var name = ""
    private val conditions = HashMap<String, Any?>()

    fun setName(name: String) {
        this.name = name
    }

    fun equalTo(key: String, value: Any?) {
        conditions[key] = value
    }

    fun find(callback: IFoundCallback) {
        val found: List<ISObject> = LocalCloud.records(name)
            .filter { record -> conditions.all { (key, value) -> matches(record, key, value) } }
            .map { LeanCloudObject(name, it) }
        LocalCloud.post { callback.found(found) }
    }

    private fun matches(record: JSONObject, key: String, value: Any?): Boolean {
        return if (value == null) record.isNull(key) else !record.isNull(key) && record.get(key).toString() == value.toString()
    }

}
