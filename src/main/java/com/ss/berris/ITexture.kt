/*
 * A capability interface for launchers whose text colour can change.
 */
package com.ss.berris

interface ITexture {
    fun setTextColor(color: Int)
}
