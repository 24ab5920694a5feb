// Stand-in for the Tappx SDK, which no registry here serves: no ads are fetched.
package com.tappx.sdk.android

import android.content.Context

/** Its ad is ready as soon as it is asked for; with auto-show on, it is shown, and so used up, then. */
class TappxInterstitial(context: Context, appKey: String) {
    private var autoShow = false
    private var loaded = false

    fun setAutoShowWhenReady(autoShow: Boolean) {
        this.autoShow = autoShow
    }

    fun loadAd() {
        loaded = true
        if (autoShow) show()
    }

    private fun show() {
        loaded = false
    }

    fun destroy() {
        loaded = false
    }
}
