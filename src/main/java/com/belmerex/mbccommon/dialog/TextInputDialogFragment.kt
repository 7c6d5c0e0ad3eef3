/*
 * Asks for a single line of text and reports the outcome through the injected ResultState, keyed
 * by the int in eventDialogOK. onAttach injects event and copies the builder arguments into the
 * fields, so it must run before onCreateDialog. OK emits the pair of key and entered text on
 * event.result. The Cancel button, back or an outside touch emits only the key on event.code. The
 * Done key clicks OK, so it takes the same path.
 */
package com.belmerex.mbccommon.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import com.belmerex.mbccommon.event.ResultState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

@FragmentWithArgs
class TextInputDialogFragment : DialogFragment() {

    @Inject
    protected lateinit var event: ResultState

    @Arg(required = false)
    var positiveText: String? = null
    @Arg(required = false)
    var negativeText: String? = null

    /**
     * Must be passed even though it has a default. When false, back and outside touch are ignored
     * and only the buttons close the dialog.
     */
    @Arg(required = true)
    var dialogCancelable: Boolean = true

    @Arg(required = true)
    lateinit var textTitle: String
    @Arg(required = true)
    lateinit var textContent: String

    /**
     * first is the key carried in every event, and second is the text the field starts with.
     */
    @Arg(required = true)
    lateinit var eventDialogOK: Pair<Int, String>

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.getAppComponent()?.inject(this)
        TextInputDialogFragmentBuilder.injectArguments(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val editText = EditText(activity)
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(textTitle)

        // textContent is only a hint shown while the field is empty, not the starting text.
        editText.hint = textContent
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setSingleLine()
        editText.requestFocus()
        alertDialogBuilder.setView(editText)
        // The fragment's flag is the one the shown dialog keeps.
        isCancelable = dialogCancelable
        editText.setText(eventDialogOK.second)
        // Moves the cursor after the prefilled text. For "Hello" it is placed at index 5.
        editText.setSelection(editText.text.length)
        // A null button text falls back to the platform OK or Cancel label.
        alertDialogBuilder.setPositiveButton(positiveText ?: getString(android.R.string.ok)) { dialogInterface, which ->
            event.result.onNext(eventDialogOK.first to editText.text.toString())
        }
        alertDialogBuilder.setNegativeButton(negativeText ?: getString(android.R.string.cancel)) { dialogInterface, which ->
            event.code.onNext(eventDialogOK.first)
        }

        val alert = alertDialogBuilder.create()
        editText.setOnEditorActionListener(TextEditorActionListener(alert))
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // The dialog is not shown here but by the DialogFragment itself. Unlike the password
        // dialog, OK closes it with no validation of the text.
        return alert
    }

    // The fragment is the dialog's cancel listener, so back or an outside touch is reported here.
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Sends the same event as the Cancel button, so a listener sees one code for every way of
        // declining.
        event.code.onNext(eventDialogOK.first)
    }

    /**
     * Done clicks OK, so the keyboard and the button emit the same result. Other actions return
     * false and keep their default handling.
     */
    private class TextEditorActionListener(var alert: AlertDialog) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)!!
                button.performClick()
                return true
            }
            return false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
