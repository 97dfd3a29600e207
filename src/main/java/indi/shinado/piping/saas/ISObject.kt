/*
 * Reads, writes and saves the fields of one cloud record by key.
 */
package indi.shinado.piping.saas

/**
 * One record of a cloud table.
 */
interface ISObject {

    fun getString(key: String): String?

    fun put(key: String, value: Any?)

    fun setObjectId(id: String)

    fun save(callback: ISucceedCallback)

}
