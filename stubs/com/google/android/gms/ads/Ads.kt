// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt: requests fetch
// nothing, a banner shows nothing, and an interstitial "loads" a blank ad at once.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(adRequest: AdRequest) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(adRequest: AdRequest) {
        adListener?.onAdLoaded()
    }

    fun show() {
        adListener?.onAdOpened()
    }
}
