/*
 * Builds workspace page views from plain Android widgets, taking colors, surfaces and the base
 * text style from WorkspaceUi. page makes a background column with a header row and a scrolling
 * body, and returns both: callers attach the root and put their own views into the body. When a
 * refresh callback is given, the scroll view sits inside a SwipeRefreshLayout. The other builders
 * make children for LinearLayout parents, and several of them set LinearLayout.LayoutParams.
 * segments and the private select work together on the rule that each child of the segment row is
 * a TextView whose position is its index.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brametra.wanflow.R
import com.google.android.material.card.MaterialCardView

internal object PageUi {
    fun dp(c: Context, n: Int): Int = WorkspaceUi.dp(c, n)

    fun text(
        c: Context,
        s: String,
        size: Float = 14f,
        bold: Boolean = false,
        muted: Boolean = false,
        center: Boolean = false,
        selectable: Boolean = false,
    ) = WorkspaceUi.text(c, s, size, bold).apply {
        // Font padding and any padding from the base style are cleared so the box hugs the glyphs;
        // callers add spacing back themselves, as entry does for its detail line.
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        if (muted) setTextColor(WorkspaceUi.muted)
        if (center) gravity = Gravity.CENTER
        // This is set on every call, so the text stays non-selectable unless selectable is true.
        setTextIsSelectable(selectable)
    }

    fun column(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

    fun row(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun gap(c: Context, n: Int) = Space(c).apply {
        // Only the height makes the gap, so it suits vertical columns; inside a row it would add
        // just a one-pixel-wide space.
        layoutParams = LinearLayout.LayoutParams(1, dp(c, n))
    }

    fun line(c: Context) = View(c).apply {
        setBackgroundColor(WorkspaceUi.line)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1))
    }

    fun card(c: Context, view: View) =
        MaterialCardView(c).apply {
            // Zero elevation with a 1 dp stroke gives a flat, outlined card that is as wide as its
            // parent and as tall as its single child.
            radius = dp(c, 15).toFloat()
            cardElevation = 0f
            strokeWidth = dp(c, 1)
            strokeColor = WorkspaceUi.line
            setCardBackgroundColor(Color.WHITE)
            addView(view)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    fun icon(c: Context, res: Int, size: Int = 20) =
        ImageView(c).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(WorkspaceUi.muted)
            layoutParams = LinearLayout.LayoutParams(dp(c, size), dp(c, size))
            // The icon is decorative and screen readers skip it, so its meaning has to come from
            // nearby text.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    // Highlights the segment at the given index and resets the others.
    private fun select(
        layout: LinearLayout,
        context: Context,
        index: Int,
    ) {
        for (i in 0 until layout.childCount) {
            // This cast relies on segments adding only TextViews; any other child type would throw
            // ClassCastException. An index that matches no child, such as -1, leaves every segment
            // unhighlighted.
            val child = layout.getChildAt(i) as TextView
            child.background = if (i == index) WorkspaceUi.surface(context, Color.WHITE, 8) else null
            child.isSelected = i == index
            child.setTextColor(if (i == index) WorkspaceUi.ink else WorkspaceUi.muted)
        }
    }

    fun toggle(c: Context) =
        SwitchCompat(c).apply {
            thumbDrawable = ContextCompat.getDrawable(
                c,
                R.drawable.workspace_switch_thumb
            )
            trackDrawable = ContextCompat.getDrawable(
                c,
                R.drawable.workspace_switch_track
            )
            // The tints are cleared so the thumb and track drawables show their own colors.
            thumbTintList = null
            trackTintList = null
            switchMinWidth = dp(c, 42)
            showText = false
            splitTrack = false
        }

    fun page(
        c: Context,
        title: String,
        res: Int? = null,
        action: () -> Unit = {},
        onRefresh: ((() -> Unit) -> Unit)? = null,
    ): Pair<LinearLayout, LinearLayout> {
        val root = column(c).apply { setBackgroundColor(WorkspaceUi.background) }
        val head = row(c).apply {
            setPadding(dp(c, 20), dp(c, 8), dp(c, 8), dp(c, 12))
            minimumHeight = dp(c, 64)
            addView(
                text(c, title, 24f, true),
                LinearLayout.LayoutParams(0, dp(c, 44), 1f)
            )
            (getChildAt(0) as TextView).gravity = Gravity.CENTER_VERTICAL
            // action is only wired when an icon resource is given; otherwise it is ignored.
            if (res != null) {
                addView(
                    WorkspaceUi.close(c, action).apply {
                        setImageResource(res)
                        background = null
                        // The trash drawable gets one label, and any other icon gets the other.
                        contentDescription = when (res) {
                            R.drawable.workspace_trash -> "清空记录"
                            else -> "帮助"
                        }
                    },
                    LinearLayout.LayoutParams(dp(c, 44), dp(c, 44))
                )
            }
        }
        root.addView(head)
        val body = column(c).apply {
            // body is the scroll view's only child. Its bottom padding keeps the last item clear
            // of the edge.
            setPadding(dp(c, 20), 0, dp(c, 20), dp(c, 24))
        }
        val content = ScrollView(c).apply {
            isVerticalScrollBarEnabled = false
            addView(body)
        }
        // Either the scroll view or its refresh wrapper gets height 0 with weight 1, so it fills
        // the space below the header.
        if (onRefresh == null) {
            root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            val refresh = SwipeRefreshLayout(c).apply {
                setColorSchemeColors(WorkspaceUi.blue)
                addView(content)
                // onRefresh receives a completion callback. The spinner keeps turning until the
                // caller invokes it, for example after a load ends, and never stops if the
                // callback is not called.
                setOnRefreshListener { onRefresh { isRefreshing = false } }
            }
            root.addView(refresh, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        return root to body
    }

    fun segments(
        c: Context,
        labels: List<String>,
        selected: Int,
        onChange: (Int) -> Unit,
    ) = row(c).apply layout@{
        // The layout label lets the click handler below pass the row, not the clicked TextView, to
        // select.
        background = WorkspaceUi.surface(c, 0xffebeff4.toInt(), 10)
        setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3))
        labels.forEachIndexed { i, label ->
            addView(
                text(c, label, 11f).apply {
                    gravity = Gravity.CENTER
                    isFocusable = true
                    // A click first moves the highlight, then reports the index.
                    setOnClickListener {
                        select(this@layout, c, i)
                        onChange(i)
                    }
                },
                LinearLayout.LayoutParams(0, dp(c, 32), 1f)
            )
        }
        // The initial selection is only highlighted; onChange does not fire for it.
        select(this, c, selected)
    }

    fun entry(
        c: Context,
        title: String,
        detail: String,
        res: Int,
        action: (() -> Unit)? = null,
    ): View =
        row(c).apply {
            setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15))
            addView(icon(c, res, 22))
            addView(
                column(c).apply {
                    addView(text(c, title, 15f))
                    // A blank detail drops the second line entirely.
                    if (detail.isNotBlank()) {
                        addView(text(c, detail, 12f, muted = true).apply { setPadding(0, dp(c, 6), 0, 0) })
                    }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(c, 12) }
            )
            // Without an action the row shows no chevron, takes no focus and has no click
            // listener, so it is display-only.
            if (action != null) {
                addView(icon(c, R.drawable.workspace_chevron, 16))
                isFocusable = true
                setOnClickListener { action() }
            }
        }
}
