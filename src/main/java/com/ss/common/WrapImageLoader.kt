/*
 * One eager instance wraps UIL's own singleton, so every caller shares the loader and its
 * configuration; displayImage and loadImage pass straight through.
 */
package com.ss.common

import android.content.Context
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

/**
 * The app's image loader (Universal Image Loader). URIs as UIL takes them: "drawable://<id>",
 * "file://...", "http(s)://...". init(context) must run first (ActivityHelper.setup does it).
 */
class WrapImageLoader private constructor() {

    companion object {
        private val instance = WrapImageLoader()

        @JvmStatic
        fun getInstance(): WrapImageLoader {
            return instance
        }
    }

    private val loader: ImageLoader = ImageLoader.getInstance()

    fun init(context: Context) {
        // The isInited check lets setup run on every activity without configuring the loader
        // twice.
        if (!loader.isInited) {
            // The application context keeps the long-lived loader from holding an activity.
            loader.init(ImageLoaderConfiguration.createDefault(context.applicationContext))
        }
    }

    fun displayImage(uri: String, imageView: ImageView) {
        loader.displayImage(uri, imageView)
    }

    fun loadImage(uri: String, listener: ImageLoadingListener) {
        loader.loadImage(uri, listener)
    }
}
