/*
 * Holds one instant-run entry, which saves or deletes itself through InstantRunFactory.
 */
package indi.shinado.piping.pipes.impl.action.text

import java.io.Serializable

/**
 * An instant-run entry: a pipe executable ("pipe://id=N/exe=<url-encoded>") shown under a name.
 * Two entries are equal when executable, name and type are; order is where the entry stands in
 * the saved list.
 */
data class InstantEntity(val executable: String, val name: String, val type: String) : Serializable {
    /**
     * Declared in the class body, so it is left out of equals and hashCode, and entries with
     * different orders still count as equal.
     */
    var order: Int = 0

    fun save() {
        InstantRunFactory.save(this)
    }

    fun delete() {
        InstantRunFactory.delete(this)
    }
}
