/*
 * Shows a password entry dialog that accepts only letters and digits, checks the entry when OK is
 * pressed, and reports the outcome through the injected LabelState. onAttach must run before
 * onCreateDialog, because it injects event and fills password from the fragment arguments. A valid
 * entry is sent on event.text and closes the dialog. The Cancel button, or back and an outside
 * touch where they are allowed, sends 1 on event.count. The keyboard's Done key clicks the OK
 * button, so both ways of confirming pass the same checks.
 */
package com.belmerex.mbccommon.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import com.belmerex.core.util.getTextString
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.event.LabelState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

@FragmentWithArgs
class PasswordDialogFragment : DialogFragment() {

    /**
     * Drops every inserted character that Character.isLetterOrDigit rejects, so letters of any
     * script pass. Typing "ab-1" yields "ab1", while "abc" returns null and is kept exactly as
     * typed.
     */
    class AlphanumericInputFilter : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val sb = StringBuilder()
            var i = start
            // Only the inserted range from start up to end is examined. dest and the replaced
            // range are not consulted, so text already in the field is never refiltered.
            while (i <= end - 1) {
                val c = source[i]

                if (Character.isLetterOrDigit(c))
                    sb.append(c)

                i++
            }
            // If all the characters are valid, return null, as no changes
            // are required
            return if (sb.length == end - start)
                null
            else
            // Our resulting string is different from source, so return it
                sb.toString()
        }
    }

    @Inject
    protected lateinit var event: LabelState

    /**
     * Existing password supplied through the generated builder. It is empty by default, which
     * selects the first-time form with no back or outside-touch dismissal.
     */
    @Arg(required = false)
    protected var password: String = ""

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.getAppComponent()?.inject(this)
        // Copies the fragment arguments into password, so this must run before onCreateDialog
        // reads it.
        PasswordDialogFragmentBuilder.injectArguments(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val editText = EditText(activity)
        val alertDialogBuilder = AlertDialog.Builder(activity)
        // With no existing password the dialog can't be dismissed by back or outside touch, so the
        // user must pick OK or Cancel. The fragment's flag is the one the shown dialog keeps.
        isCancelable = false
        alertDialogBuilder.setTitle(R.string.password_change_default)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.filters = arrayOf(AlphanumericInputFilter())
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setSingleLine()
        editText.requestFocus()
        alertDialogBuilder.setView(editText)
        // The builder only creates the OK button when it is given a listener. This listener does
        // nothing, and the real check is attached after show().
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), NoOpClickListener)
        alertDialogBuilder.setNegativeButton(getString(R.string.generic_cancel)) { dialog, which ->
            event.count.onNext(1)
        }

        // isNotBlank treats a password made only of spaces as none. An existing password changes
        // the title, allows dismissal and prefills the field.
        if (password.isNotBlank()) {
            alertDialogBuilder.setTitle(R.string.key_ssid_password)
            isCancelable = true
            editText.setText(password)
        }

        val alert = alertDialogBuilder.create()
        editText.setOnEditorActionListener(PasswordEditorActionListener(alert))
        // The soft input mode opens the keyboard as soon as the dialog appears.
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The dialog is shown here because getButton only returns the button once the dialog has
        // been shown.
        alert.show()

        // Validation is done here so that the dialog stays open on invalid input
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The length is counted after filtering. "abcd1234" has 8 characters and passes, while
            // "abc123" has 6 and shows the minimum-length toast.
            if (editText.text.length >= 8) {
                // This exact value meets the length rule but is still refused, and the dialog
                // stays open so another can be chosen.
                if (editText.getTextString() == "12345678") {
                    Toast.makeText(activity, R.string.password_please_choose_another_one, Toast.LENGTH_SHORT).show()
                } else {
                    event.text.onNext(editText.text.toString())
                    dismiss()
                }
            } else {
                Toast.makeText(activity, R.string.password_min_8_char, Toast.LENGTH_SHORT).show()
            }
        }

        return alert
    }

    // The fragment is the dialog's cancel listener, so back or an outside touch is reported here.
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Sends the same value 1 as the Cancel button, so listeners cannot tell which way the user
        // declined.
        event.count.onNext(1)
    }

    /**
     * Done clicks OK, so the keyboard goes through the same length and value checks. Other actions
     * return false and keep their default handling.
     */
    private class PasswordEditorActionListener(var alert: AlertDialog) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)!!
                button.performClick()
                return true
            }
            return false
        }
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }
}
