package com.ss.arison.events

/**
 * Holds the chosen wallpaper's path as a string.
 */
class WallpaperSelectedEvent(val path: String)
