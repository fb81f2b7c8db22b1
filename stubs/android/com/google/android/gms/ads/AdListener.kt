// Stand-in for Google Mobile Ads (not served here): the callbacks the app overrides; the stand-ins never call them.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
}
