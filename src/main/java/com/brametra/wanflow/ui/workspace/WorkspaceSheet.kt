/*
 * Assembles a BottomSheetDialog in code: a title row, a ScrollView around the public content
 * column, and a footer that stays hidden until a primary view is added. Callers fill content,
 * optionally call primary, then call show. The footer sits outside the ScrollView, so its action
 * stays in place while the content scrolls.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The bottom sheet of the workspace screens: a title row, the scrolling [content] and an optional
 * fixed [primary] action. Without [closable] the close button is left out.
 */
class WorkspaceSheet(c: Context, title: String, closable: Boolean = true) {
    val dialog = BottomSheetDialog(c)
    val content: LinearLayout = PageUi.column(c).apply {
        setPadding(WorkspaceUi.dp(c, 20), WorkspaceUi.dp(c, 4), WorkspaceUi.dp(c, 20), WorkspaceUi.dp(c, 20))
    }
    private val footer = PageUi.column(c).apply {
        setPadding(WorkspaceUi.dp(c, 20), 0, WorkspaceUi.dp(c, 20), WorkspaceUi.dp(c, 20))
        // Hidden until primary adds something, so a sheet without an action shows no empty padded
        // strip.
        visibility = View.GONE
    }

    init {
        val root = PageUi.column(c).apply {
            background = WorkspaceUi.surface(c, Color.WHITE, 20)
            val head = PageUi.row(c).apply {
                setPadding(WorkspaceUi.dp(c, 20), WorkspaceUi.dp(c, 14), WorkspaceUi.dp(c, 12), WorkspaceUi.dp(c, 10))
                addView(WorkspaceUi.text(c, title, 18f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (closable) addView(
                    WorkspaceUi.close(c) { dialog.dismiss() },
                    LinearLayout.LayoutParams(WorkspaceUi.dp(c, 36), WorkspaceUi.dp(c, 36))
                )
            }
            addView(head)
            // A height of 0 with weight 1 lets the scroll area take the space left between the
            // title row and the footer.
            addView(ScrollView(c).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footer)
        }
        dialog.setContentView(root)
    }

    /**
     * Each call appends another full-width view 48dp high; nothing is ever removed.
     */
    fun primary(view: View) {
        footer.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WorkspaceUi.dp(footer.context, 48)))
        footer.visibility = View.VISIBLE
    }

    fun show() {
        dialog.show()
        // The sheet draws its own rounded surface; it opens fully expanded.
        dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundColor(Color.TRANSPARENT)
        // With skipCollapsed, a downward drag hides the sheet rather than stopping at a collapsed
        // height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
    }
}
