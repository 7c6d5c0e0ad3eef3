/*
 * Shows the help page from the help_url string in a WebView added to the fragment's layout at
 * runtime.
 */
package com.belmerex.mbccommon.settings

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.R

class HelpFragment : BaseFragment() {
    override fun getLayoutResId(): Int {
        return R.layout.fragment_help
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val webView = WebView(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        (view as LinearLayout?)?.addView(webView)
        webView.loadUrl(getString(R.string.help_url))

    }
}
