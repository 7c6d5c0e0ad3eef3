/*
 * Builds the HTML intro for the cameras help dialog as one string. It has a heading span, then a
 * list item for the no-access case, two check-marked reasons in small text, and a final list item
 * whose bullet uses ACCENT_COLOR.
 */
package com.belmerex.mbccommon.dialog

import com.belmerex.mbccommon.R

class CamerasHelpFragment : CamerasHelpDialogFragment() {

    override fun getIntroText(): String {

        var text = String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE,
                getString(R.string.cameras_help_head_text)) + "<br/>"

        // The li's 16pt size and color style the bullet, while the inner span sets its own size
        // through LARGE_TEXT_SIZE.
        text += String.format("<li style=\"color:%s; font-size: %dpt\">%s</li>",
                TEXT_COLOR, 16,
                String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE, getString(R.string.cameras_help_no_access_text)))

        text += String.format(SPAN_TEMPLATE,
                TEXT_COLOR, SMALL_TEXT_SIZE,
                "&#x2713;  " + getString(R.string.cameras_help_no_access_first_reason_text)) + "<br/>"

        text += String.format(SPAN_TEMPLATE,
                TEXT_COLOR, SMALL_TEXT_SIZE,
                "&#x2713;  " + getString(R.string.cameras_help_no_access_second_reason_text)) + "<br/>"

        // Matches the earlier list item except that the bullet takes ACCENT_COLOR.
        text += String.format("<li style=\"color:%s; font-size: %dpt\">%s</li>",
                ACCENT_COLOR, 16,
                String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE, getString(R.string.cameras_help_access_ok_text)))

        return text
    }
}
