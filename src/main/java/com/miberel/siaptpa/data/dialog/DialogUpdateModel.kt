/*
 * Parcelable update details, with isImmediate held as a String rather than a Boolean.
 */
package com.miberel.siaptpa.data.dialog

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DialogUpdateModel(
    var notes: String,
    var version: String,
    var url: String,
    var isImmediate: String
): Parcelable
