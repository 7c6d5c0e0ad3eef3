package com.belmerex.mbccommon.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Base64
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belmerex.core.util.startActivityFromFragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.activity.ActivityFAQ
import com.belmerex.mbccommon.event.IntState
import com.belmerex.mbccommon.inject.getAppComponent
import javax.inject.Inject

abstract class CamerasHelpDialogFragment : DialogFragment() {


    companion object {

        /**
         * Arguments in order: color, size in points, content. For example, ("#555C62", 12, "Hi")
         * gives <span style="color:#555C62; font-size: 12pt">Hi</span>.
         */
        const val SPAN_TEMPLATE = "<span style=\"color:%s; font-size: %dpt\">%s</span>"
        const val IMAGE_TEMPLATE = "<image src=\"data:image/png;base64,%s\"/>"

        const val LARGE_TEXT_SIZE = 12
        const val SMALL_TEXT_SIZE = 9
        const val TEXT_COLOR = "#555C62"
        const val ACCENT_COLOR = "#83C443"

        // Internal link that opens the FAQ screen instead of being loaded by the web view
        private val faqUrl = "goto://FAQ"

        /**
         * Arguments: link color, then link text. The href is always faqUrl, so the web view client
         * below can recognise the click.
         */
        val faqLinkTemplate: String = "<bold><a style=\"color:%s;\" href=\"$faqUrl\">%s</a></bold>"
    }

    protected abstract fun getIntroText(): String

    @Inject
    protected lateinit var event: IntState

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Injection runs here, so event is set by the time the dialog is built.
        context?.getAppComponent()?.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_fragment_help_cameras)

        val webView = dialog.findViewById<View>(R.id.dialog_fragment_help_cameras_webview) as WebView
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only an exact match with faqUrl opens the FAQ screen and closes this dialog. Any
                // other URL gets the default handling.
                if (url == faqUrl) {
                    startActivityFromFragment(ActivityFAQ::class)
                    dismiss()
                    return true
                } else {
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        val introText: String = getIntroText()

        val navigationTitle = getString(R.string.help_nav_title)
        val accessMoreInfoText = getString(R.string.cameras_help_access_more_info_text)
        // Replace the navigation title inside the text with a link to the FAQ
        val startIndex = accessMoreInfoText.indexOf(navigationTitle)
        val endIndex = startIndex + navigationTitle.length
        val htmlLink = String.format(faqLinkTemplate, TEXT_COLOR, navigationTitle)
        // Spaces are added on both sides of the link. For example, "See Help for more" becomes
        // "See  <link>  for more".
        val htmlText = accessMoreInfoText.substring(0, startIndex) + " " + htmlLink + " " + accessMoreInfoText.substring(endIndex);
        val accessMoreInfo = String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE, htmlText)

        val body = introText + String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE, accessMoreInfo) + "<br/>"
        val html = String.format("<html><body style=\"text-align:justify;\">%s</body></html>", body)

        // The charset is given in the MIME type as well, so non-ASCII text in the strings is
        // decoded as UTF-8. Base64 keeps the '#' of the colours and entities from ending the page.
        webView.loadData(Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
