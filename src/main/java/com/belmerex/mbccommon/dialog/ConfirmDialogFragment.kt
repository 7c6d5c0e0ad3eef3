/*
 * A yes/no confirmation dialog whose @Arg fields are filled by the generated builder in onAttach,
 * before onCreateDialog reads them. Every result goes through the injected StringPairState. The
 * positive button sends okText on first. The negative button sends payload on second. A cancel
 * sends okText on first, but only when payload is set.
 */
package com.belmerex.mbccommon.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

@FragmentWithArgs
class ConfirmDialogFragment : DialogFragment() {

    @Arg(required = true)
    lateinit var title: String

    /**
     * Required though nullable, so the injected value may still be null and is passed straight to
     * setMessage.
     */
    @Arg(required = true)
    var message: String? = null
    @Arg(required = true)
    lateinit var okText: String
    @Arg(required = false)
    var positiveText: String? = null
    @Arg(required = false)
    var negativeText: String? = null

    /**
     * Required, so the injected value replaces the default true.
     */
    @Arg(required = true)
    var dialogCancelable = true
    @Arg(required = false)
    var showNegative = true
    @Arg(required = false)
    var payload: String? = null

    @Inject protected lateinit var listener: StringPairState

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.getAppComponent()?.inject(this)
        // Must run before onCreateDialog; reading the lateinit title or okText without it throws.
        DialogFragmentBuilder.injectArguments(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity).apply {
            setTitle(title)
            setMessage(message)
            // The fragment's flag is the one the shown dialog keeps.
            this@ConfirmDialogFragment.isCancelable = dialogCancelable

            // The label falls back to the platform OK text, but the value sent is always okText.
            // For example, label "Delete" with okText "del" sends "del".
            setPositiveButton(positiveText ?: getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    listener.first.onNext(okText)
                }
            })

            // With showNegative false the dialog has only the positive button.
            if (showNegative) setNegativeButton(negativeText ?: getString(android.R.string.cancel), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The payload (the negative tag) goes to listener.second only when it is set.
                    // Otherwise the tap just dismisses.
                    if (payload != null) listener.second.onNext(payload!!)
                }
            })
        }

        return builder.create()
    }

    // The fragment is the dialog's cancel listener, so back or an outside touch is reported here.
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // For example, with payload "x", a back press sends okText on first. With payload null, a
        // cancel sends nothing.
        if (payload != null) listener.first.onNext(okText)
    }
}
