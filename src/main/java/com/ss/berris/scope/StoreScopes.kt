/*
 * Only one scope exists: activity, whose value() is 1.
 */
package com.ss.berris.scope

/**
 * Scope ids of store items.
 */
enum class StoreScopes(private val id: Int) {
    activity(1);

    fun value(): Int = id
}
