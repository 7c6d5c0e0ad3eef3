/*
 * Shows a result screen whose layout comes from the layoutId argument. The close button simply
 * finishes the activity, while the main button finishes it with RESULT_OK and an extra asking to
 * show the scanner.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import com.ralvarel.plcbabymoov.R
import com.belmerex.core.flags.BaseFragment
import com.belmerex.core.widget.TintButton
import com.belmerex.mbccommon.helpers.PrefKeys
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import fr.openium.androkit.view.TintImageButton

@FragmentWithArgs
class ResultFragment : BaseFragment(), OnClickListener {

    /**
     * Filled by ResultFragmentBuilder.injectArguments in onCreate, which must run before
     * getLayoutResId is read.
     */
    @Arg @JvmField
    var layoutId: Int = 0

    override fun getLayoutResId(): Int =
        layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ResultFragmentBuilder.injectArguments(this)
    }

    override fun onViewCreated(rootView: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        (view?.findViewById(R.id.imageViewClose) as TintImageButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                activity.finish()
            }
        })
        val button = view?.findViewById(R.id.button) as TintButton?
        button?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent()
                // The extra tells the calling activity to show the scanner.
                i.putExtra(PrefKeys.showScannerKey, true)
                val a = activity
                if (a != null) {
                    a.setResult(Activity.RESULT_OK, i)
                    a.finish()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        if (v == view?.findViewById(R.id.button)) {

        } else if (v == view?.findViewById(R.id.imageViewClose)) {
        }
    }
}
