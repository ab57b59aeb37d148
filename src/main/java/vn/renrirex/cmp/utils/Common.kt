/*
 * Replaces the first web URL in a text with a fixed document name and makes that name a clickable,
 * underlined link; text without a URL comes back unstyled.
 */
package vn.renrirex.cmp.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.util.PatternsCompat
import vn.renrirex.cmp.RenrirexCMP

object Common {
    @JvmStatic
    fun makeLinksClickable(text: String, onLinkClicked: (String) -> Unit): SpannableString {
        val regex = PatternsCompat.WEB_URL.toRegex()
        // Only the first match gets a span; no match falls through to the plain SpannableString.
        return regex.find(text)?.let {
            val url = it.value
            val startIndex = it.range.first
            // The URL is replaced by a short document name in the configured language
            val alias = if(RenrirexCMP.config.language == "vi") "Văn bản.pdf" else "Document.pdf"
            // The span runs over the alias at the URL's old start, e.g. start 5 with Document.pdf
            // gives 5 to 17.
            val endIndex = startIndex + alias.length

            SpannableString(text.replace(url, alias)).apply {
                setSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // The click reports the original URL, not the alias.
                        onLinkClicked(url)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = true
                        ds.color = Color.parseColor(RenrirexCMP.config.mainColor)
                    }
                }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } ?: SpannableString(text)
    }
}
