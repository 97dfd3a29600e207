/*
 * Implemented by launchers that can load or disable the contact pipe.
 */
package com.ss.berris

interface IContact {
    fun loadContactPipe()

    fun disableContactPipe()
}
