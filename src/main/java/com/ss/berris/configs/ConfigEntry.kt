/*
 * One home-menu entry; an empty key means it is never locked.
 */
package com.ss.berris.configs

class ConfigEntry(
        val iconRes: Int,
        val labelRes: Int,
        val key: String = ""
)
