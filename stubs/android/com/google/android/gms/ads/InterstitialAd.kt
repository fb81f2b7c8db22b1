// Stand-in for Google Mobile Ads (not served here): holds its unit id, never loads, shows nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {}
    fun show() {}
}
