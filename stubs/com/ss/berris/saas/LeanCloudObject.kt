// Stands in for a LeanCloud AVObject: a record of a table in the local store (LocalCloud).
// save() assigns an objectId to a new record or updates the record with the set objectId;
// callbacks come on the main looper.
package com.ss.berris.saas

import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import org.json.JSONObject

class LeanCloudObject() : ISObject {

    private var name = ""
    private val fields = JSONObject()

    internal constructor(name: String, fields: JSONObject) : this() {
        this.name = name
        fields.keys().forEach { this.fields.put(it, fields.get(it)) }
    }

    fun setName(name: String) {
        this.name = name
    }

    override fun setObjectId(id: String) {
        fields.put("objectId", id)
    }

    override fun put(key: String, value: Any?) {
        fields.put(key, value ?: JSONObject.NULL)
    }

    override fun getString(key: String): String? {
        return if (fields.isNull(key)) null else fields.get(key).toString()
    }

    override fun save(callback: ISucceedCallback) {
        val id = LocalCloud.save(name, fields)
        if (id != null) fields.put("objectId", id)
        LocalCloud.post {
            if (id != null) callback.onSucceed(id)
            else callback.onFail("Could not find object by id: ${fields.optString("objectId")}")
        }
    }

}
