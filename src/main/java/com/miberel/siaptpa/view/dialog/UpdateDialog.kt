/*
 * Shows an update prompt with release notes and an update button, built from a model passed
 * through newInstance and stored in the fragment arguments. onViewCreated reads the model, fills
 * in the message, makes the dialog non-cancelable when isImmediate is 1, and wires the button to
 * log POSITIVE, open the update URL and dismiss. The updateChosen flag links the button to
 * onDetach, which logs NEGATIVE only when the button was not used. Both outcomes go out as one
 * SELECT_CONTENT event that differs only in its category.
 */
package com.miberel.siaptpa.view.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.miberel.siaptpa.R
import com.miberel.siaptpa.data.dialog.DialogUpdateModel
import com.miberel.siaptpa.view.dialog.ConstantDialog.CONTENT_UPDATE
import com.miberel.siaptpa.view.dialog.ConstantDialog.NEGATIVE
import com.miberel.siaptpa.view.dialog.ConstantDialog.POSITIVE
import com.miberel.siaptpa.view.dialog.ConstantDialog.openWebPage

class UpdateDialog : DialogFragment() {

    companion object {
        private const val DIALOG_UPDATE = "DialogModel"
        fun newInstance(updateModel: DialogUpdateModel): UpdateDialog {
            val fragment = UpdateDialog()
            val args = bundleOf(DIALOG_UPDATE to updateModel)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var dialogUpdate: DialogUpdateModel? = null
    /**
     * Tells onDetach whether the exit came from the update button.
     */
    private var updateChosen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance is dropped rather than shown again.
        if (savedInstanceState != null) {
            dismiss()
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("dialog", "view created")
        //preparing view
        arguments?.let { args ->
            this.dialogUpdate = args.getParcelable(DIALOG_UPDATE)
        }

        requireView().findViewById<TextView>(R.id.tvDialogMessage).text = dialogUpdate?.notes

        // With isImmediate 1 the result is false and back or outside taps cannot close it; with 0
        // or a null model it stays cancelable.
        setCancelable(dialogUpdate?.isImmediate?.toInt() != 1)

        requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            // Set before dismiss, so the detach that follows skips the NEGATIVE event.
            updateChosen = true
            addAnalyticsUpdate(dialogUpdate, POSITIVE)
            openWebPage(requireContext(), dialogUpdate?.url)
            dismiss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("dialog", "ondetach")
        // NEGATIVE is logged when the dialog goes away without the update button.
        if (!updateChosen) addAnalyticsUpdate(dialogUpdate, NEGATIVE)
    }

    /**
     * Packs version, notes, the outcome string and CONTENT_UPDATE into one SELECT_CONTENT event; a
     * null model leaves version and notes null.
     */
    private fun addAnalyticsUpdate(update: DialogUpdateModel?, type: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, update?.version)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, update?.notes)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_UPDATE)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }
}
