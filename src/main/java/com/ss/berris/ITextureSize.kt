/*
 * SettingsExtras flags text-size support when a launcher implements this.
 */
package com.ss.berris

interface ITextureSize {
    fun setTextSize(size: Int)
}
