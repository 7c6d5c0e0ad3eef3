/*
 * A single-field text input dialog whose @Arg fields are injected in onAttach. The EditText is
 * built in code, prefilled from resultEvent.second and fully selected. The positive button sends a
 * pair of resultEvent.first and the typed text to the injected PairState. The negative button only
 * closes the dialog. Pressing Done on the keyboard clicks the positive button through
 * DialogOnEnterListener.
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
import com.belmerex.mbccommon.event.PairState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

@FragmentWithArgs
class TextInputDialogFragment2 : DialogFragment() {

    @Arg(required = true)
    lateinit var title: String
    @Arg(required = true)
    lateinit var content: String

    /**
     * first is echoed back as the key and second is the initial text. For example, ("name", "Bob")
     * edited to "Ann" yields ("name", "Ann").
     */
    @Arg(required = true)
    lateinit var resultEvent: Pair<String, String>

    @Inject protected lateinit var listener: PairState
    @Arg(required = false)
    var positiveText: String? = null
    @Arg(required = false)
    var negativeText: String? = null

    @Arg(required = true)
    var dialogCancelable = true

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.getAppComponent()?.inject(this)
        // Must run before onCreateDialog, which reads the lateinit title, content and resultEvent.
        TextInputDialogFragment2Builder.injectArguments(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(activity)
        val builder = AlertDialog.Builder(activity).apply {
            setTitle(title)
            editText.apply {
                // The hint shows only while the field is empty, so only when resultEvent.second is
                // empty or the user clears the field.
                hint = content
                imeOptions = EditorInfo.IME_ACTION_DONE
                // Combines the plain-text class with the person-name variation and capitalises the
                // first letter of each word.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                requestFocus()
            }

            setView(editText)
            // The fragment's flag is the one the shown dialog keeps.
            this@TextInputDialogFragment2.isCancelable = dialogCancelable

            editText.setText(resultEvent.second, TextView.BufferType.SPANNABLE)
            // Selecting the prefilled value means the first keystroke replaces it instead of
            // appending.
            editText.selectAll()

            setPositiveButton(positiveText ?: getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Reads the field at click time; empty text is sent as it is.
                    listener.onNext(resultEvent.first to editText.text.toString())
                }
            })
            // AlertDialog closes on either button, so the no-op listener is enough to dismiss.
            setNegativeButton(negativeText ?: getString(android.R.string.cancel), NoOpClickListener)
        }

        val alertDialog = builder.create()
        // The listener is given the dialog rather than the button, because getButton returns null
        // until the dialog is shown.
        editText.setOnEditorActionListener(DialogOnEnterListener(alertDialog))
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return alertDialog
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    private class DialogOnEnterListener(private val dialog: AlertDialog) : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // performClick runs the positive listener and then AlertDialog's own dismiss, just
                // like a tap.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                return true
            }
            return false
        }
    }
}
