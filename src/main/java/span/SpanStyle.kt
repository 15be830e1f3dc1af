/*
 * Fluent holder of one marked part's colour and tap action, read by TextSpanBuilder.build. A null
 * field means that part gets no colour span or no click span.
 */
package span

import android.view.View

/**
 * How one marked part of a text looks (its colour) and what a tap on it does.
 */
class SpanStyle {
    internal var spanColor: Int? = null
    internal var click: ((View) -> Unit)? = null

    fun setColor(color: Int): SpanStyle {
        spanColor = color
        return this
    }

    fun setTextColor(color: Int) = setColor(color)

    /**
     * Adapts a Java listener to the lambda form stored in click.
     */
    fun setOnClickListener(listener: View.OnClickListener) = setOnClick { listener.onClick(it) }

    fun setOnClick(onClick: (View) -> Unit): SpanStyle {
        click = onClick
        return this
    }
}
