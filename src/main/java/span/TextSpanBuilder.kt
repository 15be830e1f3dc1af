/*
 * Styles the text in one pass: build finds the marked parts with a regex, pairs them in order with
 * the added styles, attaches the spans and sets the result on the view. addSpan, append and
 * applyStyle are aliases, as are build and apply.
 */
package span

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

/**
 * Sets a text whose parts marked 《like this》 or [like this] get the added styles in order: the n-th
 * style goes to the n-th marked part.
 */
class TextSpanBuilder(private val view: TextView, private val text: CharSequence) {
    private val styles = ArrayList<SpanStyle>()
    /**
     * A match includes its brackets, which stay in the shown text and inside the span.
     */
    private val marked = Regex("《[^》]*》|\\[[^\\]]*]")

    fun addSpan(style: SpanStyle): TextSpanBuilder {
        styles.add(style)
        return this
    }

    fun append(style: SpanStyle) = addSpan(style)

    fun applyStyle(style: SpanStyle) = addSpan(style)

    fun build() {
        val spannable = SpannableString(text)
        // zip stops at the shorter side, so extra marked parts stay plain and extra styles are
        // ignored; e.g. "a 《b》 c [d]" with one style styles only "《b》".
        marked.findAll(text).zip(styles.asSequence()).forEach { (part, style) ->
            val start = part.range.first
            // range.last is inclusive, so +1 gives the exclusive end that setSpan expects.
            val end = part.range.last + 1
            style.spanColor?.let { spannable.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            style.click?.let { onClick ->
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onClick(widget)
                    // The empty updateDrawState stops ClickableSpan from applying its default link
                    // colour and underline, so the ForegroundColorSpan colour shows.
                    override fun updateDrawState(ds: TextPaint) {}
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        view.text = spannable
        // Taps reach a ClickableSpan only when the TextView uses LinkMovementMethod.
        if (styles.any { it.click != null }) view.movementMethod = LinkMovementMethod.getInstance()
    }

    fun apply() = build()
}
