/*
 * Lets callers open an app drawer without knowing the launcher class.
 */
package com.ss.arison

/**
 * A launcher with an app drawer.
 */
interface DrawerHost {
    fun openDrawer()
}
