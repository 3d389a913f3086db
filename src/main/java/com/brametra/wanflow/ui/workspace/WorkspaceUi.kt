/*
 * Holds the shared colour constants and small builders for text, buttons, fields, close buttons,
 * rounded drawables and padded columns, so the workspace screens and sheets get one look from
 * code. Each call returns a new view or drawable.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.brametra.wanflow.R

/** The shared look of the workspace screens, built in code. */
object WorkspaceUi {
    /**
     * Each colour is an ARGB literal narrowed to Int. toInt keeps the bit pattern, so values with
     * the top bit set come out negative, as Android colour ints do.
     */
    const val ink = 0xFF172033.toInt()
    const val body = 0xFF3A4556.toInt()
    const val muted = 0xFF7D889A.toInt()
    const val line = 0xFFE5EAF1.toInt()
    const val red = 0xFFD64545.toInt()
    const val blue = 0xFF315CCE.toInt()
    const val green = 0xFF23946A.toInt()
    const val amber = 0xFFC98313.toInt()
    const val background = 0xFFF3F5F8.toInt()

    /**
     * Converts dp to pixels, rounded to nearest. At density 2.75, 20dp gives 55 + 0.5 = 55.5,
     * truncated to 55; 1dp gives 2.75 + 0.5 = 3.25, so 3.
     */
    fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + 0.5f).toInt()

    fun text(c: Context, s: String, size: Float = 14f, bold: Boolean = false) = TextView(c).apply {
        text = s
        textSize = size
        setTextColor(ink)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The default is the filled blue button of a sheet's main action; primary = true gives the
     * quieter one: the primary colour as text on a pale surface (secondary actions, paging, retry).
     */
    fun button(c: Context, text: String, primary: Boolean = false) = AppCompatButton(c).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        stateListAnimator = null
        // The two state sets are matched in order: the disabled set first, then the empty set that
        // matches any other state. Index 0 of each colour array is therefore the disabled look.
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
        background = GradientDrawable().apply {
            cornerRadius = dp(c, 12).toFloat()
            color = ColorStateList(states, intArrayOf(line, if (primary) 0xFFE8EEF9.toInt() else blue))
        }
        setTextColor(ColorStateList(states, intArrayOf(muted, if (primary) blue else Color.WHITE)))
    }

    fun surface(c: Context, color: Int, radiusDp: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(c, radiusDp).toFloat()
        // The optional stroke is always 1dp wide; without a stroke colour, no border is drawn.
        if (stroke != null) setStroke(dp(c, 1), stroke)
    }

    fun close(c: Context, action: () -> Unit) = ImageButton(c).apply {
        setImageResource(R.drawable.workspace_close)
        contentDescription = "关闭"
        background = surface(c, WorkspaceUi.background, 18)
        setOnClickListener { action() }
    }

    /** The outline turns blue while the field has focus. */
    fun input(c: Context, value: String, hint: String) = AppCompatEditText(c).apply {
        setText(value)
        this.hint = hint
        textSize = 15f
        setTextColor(ink)
        setHintTextColor(muted)
        isSingleLine = true
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
        background = surface(c, WorkspaceUi.background, 10, line)
        // Each focus change builds a new drawable with the same fill and radius as the starting
        // background, instead of changing the existing one.
        setOnFocusChangeListener { v, has -> v.background = surface(c, WorkspaceUi.background, 10, if (has) blue else line) }
    }

    fun column(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(c, 20), dp(c, 20), dp(c, 20), dp(c, 20))
    }
}
