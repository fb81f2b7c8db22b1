/*
 * Shows a promotional banner dialog: newInstance stores the model both in the fragment arguments
 * and in a companion field, preloadImage uses that companion copy to fetch the image ahead of time
 * and tells a listener when it is ready, and the dialog itself reads the model back from its
 * arguments. When the view appears it logs a view_promotion event and loads the image; tapping the
 * image logs select_promotion, opens the promotion URL and dismisses, while the close icon only
 * dismisses. A dialog recreated from saved state dismisses itself at once.
 */
package com.miberel.siaptpa.view.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics
import com.miberel.siaptpa.R
import com.miberel.siaptpa.data.dialog.DialogPromoteModel
import com.miberel.siaptpa.view.dialog.ConstantDialog.POPUP_BANNER
import com.miberel.siaptpa.view.dialog.ConstantDialog.openWebPage

class PromoteDialog : DialogFragment() {

    companion object {
        private const val PROMOTE_DIALOG = "PromoteModel"
        /**
         * One value shared by every PromoteDialog; each newInstance call overwrites it, and
         * preloadImage throws if it runs before any newInstance call.
         */
        private lateinit var promote: DialogPromoteModel
        fun newInstance(promoteModel: DialogPromoteModel): PromoteDialog {
            val fragment = PromoteDialog()
            val args = bundleOf(PROMOTE_DIALOG to promoteModel)
            fragment.arguments = args
            promote = promoteModel
            return fragment
        }

    }

    /**
     * Fetches the image into Glide's cache without showing it, so the caller can wait for
     * onImageLoaded before showing the dialog.
     */
    fun preloadImage(context: Context, listener: PromoteDialogListener) {
        Glide.with(context).load(promote.image).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning true marks the failure as handled, so the listener never hears about
                // it and onImageLoaded is not called.
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // everything worked out, our image was loaded
                Log.d("dialog", "promote image loaded")
                listener.onImageLoaded()
                // Returning false lets Glide go on delivering the resource as usual.
                return false
            }
        }).preload()
    }

    /**
     * Filled from the arguments in onViewCreated, not from the companion field.
     */
    private var promoteModel: DialogPromoteModel? = null
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance is dropped instead of being shown again.
        if (savedInstanceState != null) {
            dismiss()
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_promote, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("dialog", "promote view created")
        arguments?.let { args ->
            promoteModel = args.getParcelable(PROMOTE_DIALOG)
        }

        // Runs each time the view is created, so every display logs one view_promotion event.
        addAnalyticsPromoteView(promoteModel)

        requireView().findViewById<ImageView>(R.id.ivDialogIklan).setOnClickListener {
            addAnalyticsPromoteSelect(promoteModel)
            openWebPage(requireContext(), promoteModel?.url)
            // Dismisses after starting the web intent, even when no app could open the URL.
            dismiss()
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        Glide.with(requireContext()).load(promoteModel?.image).into(requireView().findViewById<ImageView>(R.id.ivDialogIklan))
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("dialog", "ondetach")
    }

    /**
     * Uses the same parameters as addAnalyticsPromoteView and differs only in the event name, so
     * views and selections can be compared per campaign.
     */
    private fun addAnalyticsPromoteSelect(promote: DialogPromoteModel?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CREATIVE_NAME, promote?.advertiser)
        bundle.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, POPUP_BANNER)
        bundle.putString(FirebaseAnalytics.Param.LOCATION_ID, promote?.url)
        bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, promote?.campaign)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, bundle)
    }

    private fun addAnalyticsPromoteView(promote: DialogPromoteModel?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CREATIVE_NAME, promote?.advertiser)
        bundle.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, POPUP_BANNER)
        bundle.putString(FirebaseAnalytics.Param.LOCATION_ID, promote?.url)
        bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, promote?.campaign)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_PROMOTION, bundle)
    }

    override fun getTheme(): Int {
        return R.style.NewDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }
}
