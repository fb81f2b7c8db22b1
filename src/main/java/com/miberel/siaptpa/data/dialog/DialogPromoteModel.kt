/*
 * Parcelable holder for a promotion's advertiser, campaign, image and target url.
 */
package com.miberel.siaptpa.data.dialog

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DialogPromoteModel(
    var advertiser: String,
    var campaign: String,
    var image: String,
    var url: String
): Parcelable
