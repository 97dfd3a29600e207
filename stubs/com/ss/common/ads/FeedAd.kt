// Stand-in for the ad network's native/feed ad (not served): load() reports on the main looper
// (failing when AdManager.failLoads is set), render() returns a plain view labelled as an ad.
package com.ss.common.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class FeedAd {

    private var id = ""
    private var listener: Listener? = null

    fun init(context: Context, id: String) {
        this.id = id
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (AdManager.failLoads) listener?.onError(this, "no fill")
            else listener?.onLoaded(this)
        }
    }

    fun render(context: Context, parent: ViewGroup, style: Int, onClick: () -> Unit): View {
        return TextView(context).apply {
            text = "Ad: test ad (${this@FeedAd.id})"
            setOnClickListener { onClick() }
        }
    }

    fun destroy() {
        listener = null
    }

    interface Listener {
        fun onError(ad: FeedAd?, code: String?)
        fun onLoaded(ad: FeedAd?)
    }
}
