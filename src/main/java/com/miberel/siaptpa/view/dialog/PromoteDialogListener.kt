/*
 * Callback that preloadImage uses to signal the banner image is cached.
 */
package com.miberel.siaptpa.view.dialog

interface PromoteDialogListener {
    fun onImageLoaded()
}
