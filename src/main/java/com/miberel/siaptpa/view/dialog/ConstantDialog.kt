/*
 * Holds shared string keys for the dialogs' analytics and button outcomes, plus a helper that
 * opens a URL in whatever app handles web links.
 */
package com.miberel.siaptpa.view.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object ConstantDialog {
    const val CONTENT_PROMOTE = "Content Dialog Promote"
    const val CONTENT_UPDATE = "Content Dialog Update"
    const val POPUP_BANNER = "popup_banner"
    const val POSITIVE = "POSITIVE"
    const val NEGATIVE = "NEGATIVE"

    /**
     * Sends an ACTION_VIEW intent for the URL; if no app can take it, the
     * ActivityNotFoundException is caught and a long toast is shown, so callers don't crash.
     */
    fun openWebPage(context: Context, url: String?) {
        try {
            val webPage: Uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webPage)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No application can handle this request." + " Please install a web browser or check your URL.",
                Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
        }

    }

}
