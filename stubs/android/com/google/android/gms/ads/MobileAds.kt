// Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt, so this does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}
