// Stand-in for the Tappx SDK, which no registry here serves: no ad is fetched or shown.
package com.tappx.sdk.android

import android.content.Context

class TappxInterstitial(context: Context, appKey: String) {
    fun setAutoShowWhenReady(autoShow: Boolean) {}

    fun loadAd() {}

    fun destroy() {}
}
