/*
 * Builds the shared layout for detail screens: root colours the window bars and returns a column
 * holding a white header with a centred title and a back button, body appends a padded scrolling
 * column to that root and returns it, and field makes one title/value block to put inside it. Call
 * root first and pass its result to body, so the scroll area sits below the header and divider.
 */
package com.brametra.wanflow.ui.workspace

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import com.brametra.wanflow.R

object DetailUi {
    fun root(activity: Activity, title: String): LinearLayout {
        // The status bar takes the page background colour, so it blends with the area outside the
        // header.
        activity.window.statusBarColor = WorkspaceUi.background
        activity.window.navigationBarColor = Color.WHITE
        val root = PageUi.column(activity).apply {
            setBackgroundColor(WorkspaceUi.background)
        }
        val header = FrameLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            addView(PageUi.text(activity, title, 17f, bold = true).apply {
                gravity = Gravity.CENTER
                // The 54dp side padding keeps the centred title clear of the back button, which
                // reaches 6dp margin plus 44dp width, so 50dp from the start edge.
                setPadding(WorkspaceUi.dp(activity, 54), 0, WorkspaceUi.dp(activity, 54), 0)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The close control is reused as a back button: its icon is replaced and its
            // background removed, and a tap finishes the activity.
            addView(WorkspaceUi.close(activity) { activity.finish() }.apply {
                setImageResource(R.drawable.ic_back)
                contentDescription = "返回"
                background = null
            }, FrameLayout.LayoutParams(
                WorkspaceUi.dp(activity, 44),
                WorkspaceUi.dp(activity, 44),
                Gravity.CENTER_VERTICAL or Gravity.START
            ).apply {
                leftMargin = WorkspaceUi.dp(activity, 6)
            })
        }
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WorkspaceUi.dp(activity, 56)))
        root.addView(PageUi.line(activity))
        return root
    }

    fun body(activity: Activity, root: LinearLayout): LinearLayout {
        val content = PageUi.column(activity).apply {
            setPadding(
                WorkspaceUi.dp(activity, 20),
                WorkspaceUi.dp(activity, 20),
                WorkspaceUi.dp(activity, 20),
                WorkspaceUi.dp(activity, 24)
            )
        }
        // A height of 0 with weight 1 makes the scroll view fill whatever height the 56dp header
        // and the divider leave free.
        root.addView(ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return content
    }

    fun field(context: Context, title: String, value: String): View =
        PageUi.column(context).apply {
            setPadding(
                WorkspaceUi.dp(context, 16),
                WorkspaceUi.dp(context, 15),
                WorkspaceUi.dp(context, 16),
                WorkspaceUi.dp(context, 15)
            )
            addView(PageUi.text(context, title, 13f))
            addView(PageUi.gap(context, 7))
            // The value is selectable so the user can copy it, while the title is not.
            addView(PageUi.text(context, value, 12f, selectable = true))
        }
}
