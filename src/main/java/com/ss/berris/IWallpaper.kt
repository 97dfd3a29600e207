/*
 * Exposes the image view that shows the wallpaper and the source string of the default wallpaper.
 */
package com.ss.berris

import android.widget.ImageView

/**
 * A launcher that draws its own wallpaper.
 */
interface IWallpaper {
    val wallpaperView: ImageView

    /**
     * "drawable://<resource id>"
     */
    val defaultWallpaper: String
}
