/*
 * Image loading listener used when applying a wallpaper: success sets the picture through
 * WallpaperManager, and either outcome ends with view hidden.
 */
package com.ss.berris.home

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.ss.common.Logger

/**
 * Sets the loaded picture, scaled to the screen, as the system wallpaper on a worker thread, then
 * hides [view] (the launcher's stand-in wallpaper shown meanwhile).
 */
class WallpaperImageCallback(
    private val metrics: DisplayMetrics,
    private val context: Context,
    private val view: View?,
    private val path: String
) : SimpleImageLoadingListener() {

    override fun onLoadingComplete(imageUri: String?, v: View?, loadedImage: Bitmap) {
        // Scaling to the full pixel size stretches the image to exactly the screen, without
        // keeping its aspect ratio.
        val bitmap = Bitmap.createScaledBitmap(loadedImage, metrics.widthPixels, metrics.heightPixels, true)
        // Handler() binds to the looper of the thread running this callback, so the view is hidden
        // there once the wallpaper is set.
        val handler = Handler()
        Thread {
            WallpaperManager.getInstance(context).setBitmap(bitmap)
            handler.post { view?.visibility = View.GONE }
        }.start()
    }

    override fun onLoadingFailed(imageUri: String?, v: View?, failReason: FailReason?) {
        Logger.d("WallpaperImageCallback", "failed to load $path")
        view?.visibility = View.GONE
    }
}
