/*
 * Exposes the overlay view and the wallpaper view of such a launcher.
 */
package com.ss.berris

import android.view.View

/**
 * A launcher drawn over the system wallpaper.
 */
interface ISystemWallpaper {
    val overlayView: View

    val wallpaperView: View
}
