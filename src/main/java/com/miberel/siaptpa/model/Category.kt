package com.miberel.siaptpa.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so it can go into a fragment's arguments and an Intent extra.
 */
@Parcelize
data class Category(
    var id: String,
    var title: String,
    var subtitle: String,
    var qcount: String
): Parcelable
