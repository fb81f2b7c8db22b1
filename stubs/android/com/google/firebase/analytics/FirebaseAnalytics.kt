// Stand-in for Firebase Analytics (not served here): logEvent writes the event to the log, tag "analytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Unlike Firebase, names and parameters go unchecked here, so events the real library rejects
     * still reach the log.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.d("analytics", "$name ${params?.keySet()?.associateWith { params.get(it) }}")
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_CATEGORY = "item_category"
        const val CONTENT_TYPE = "content_type"
        const val CREATIVE_NAME = "creative_name"
        const val CREATIVE_SLOT = "creative_slot"
        const val LOCATION_ID = "location_id"
        const val PROMOTION_NAME = "promotion_name"
    }

    object Event {
        const val SELECT_ITEM = "select_item"
        const val SELECT_CONTENT = "select_content"
        const val SELECT_PROMOTION = "select_promotion"
        const val VIEW_PROMOTION = "view_promotion"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
