/*
 * A dialog for typing a camera entry by hand: onCreateDialog inflates the entry layout and opens
 * with the keyboard showing. onStart then takes over the positive button so that an empty field
 * keeps the dialog open. A non-empty entry sets confirmed, is published through the injected
 * listener and closes the dialog. cameraAvailable is read in onCreate and later checked by
 * onCancel and onDismiss. The listener must be injected in onAttach before any tap can reach it.
 */
package com.belmerex.mbccommon.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.Camera
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.event.TitleState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

/**
 * Asks for a camera entry by hand and sends it to TitleState. When the device has no camera,
 * closing the dialog without an entry also finishes the host activity.
 */
class AddCameraDialogFragment : DialogFragment() {

    companion object {
        const val TEXT_KEY = "KEY_TEXT"
        /**
         * Stores the given text in the arguments bundle under TEXT_KEY.
         */
        fun newInstance(text: String) = AddCameraDialogFragment().apply {
            arguments = Bundle().apply {
                putString(TEXT_KEY, text) }
        }
    }

    /**
     * Filled by the app component in onAttach; a confirm tap before injection would throw on this
     * lateinit.
     */
    @Inject protected lateinit var listener: TitleState
    private var cameraAvailable = false

    private var text = ""
    /**
     * Set once an entry has been sent, so a second tap sends nothing and onDismiss knows not to
     * finish the activity.
     */
    private var confirmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraAvailable = Camera.getNumberOfCameras() > 0
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.getAppComponent()?.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setView(activity.layoutInflater
                    .inflate(R.layout.dialog_add_camera_manual, null, false))

            setTitle(R.string.addcamera_manuel_add_btn)
            // The no-op listener only makes AlertDialog create the button. onStart replaces the
            // button's own click handler, which drops AlertDialog's automatic dismiss on a
            // positive tap.
            setPositiveButton(R.string.addcamera_manuel_add_dialog_action, NoOpClickListener)
        }

        val alertDialog = builder.create()
        // The window is non-null once create() has run.
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return alertDialog
    }

    override fun onCancel(di: DialogInterface) {
        super.onCancel(di)
        if (!cameraAvailable) activity.finish()
    }

    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        if (!cameraAvailable && !confirmed) activity?.finish()
    }

    override fun onStart() {
        super.onStart()
        // super.onStart shows the dialog, and getButton returns the button only after that.
        val alertDialog = dialog as AlertDialog
        val button = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
        val editText = alertDialog.findViewById<View>(R.id.editText) as EditText

        // Pressing Done on the keyboard goes through the same click handler as a tap.
        editText.setOnEditorActionListener(ButtonOnEnterListener(button))

        button.setOnClickListener {
            if (!confirmed) {
                // isNotEmpty does not trim, so "" keeps the dialog open but "  " is sent as an
                // entry.
                text = editText.text?.toString() ?: ""
                if (text.isNotEmpty()) {
                    confirmed = true
                    listener.onNext(text)
                    alertDialog.dismiss()
                }
            }
        }
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * Returns true to consume Done; other editor actions return false and keep their default
     * handling.
     */
    private class ButtonOnEnterListener(private val button: Button) : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                button.performClick()
                return true
            }
            return false
        }
    }
}
