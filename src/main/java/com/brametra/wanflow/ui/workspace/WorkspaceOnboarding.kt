/*
 * Builds the first-run consent sheet, which links to the terms and privacy pages and blocks use
 * until the user chooses. The caller passes the two page URLs and the accept and reject callbacks,
 * gets the sheet back and shows it. The sheet's dialog cannot be cancelled, so tapping one of its
 * two buttons is the only way to close it, and each button calls its callback once the dialog is
 * dismissed. The object also holds a fixed explanation text for the VPN permission request.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brametra.wanflow.R

object WorkspaceOnboarding {
    const val vpnPermissionMessage =
        "应用通过系统 VPN 接入所选企业网络与边缘加速服务。\n\n" +
            "连接后，所选服务将按其配置处理网络流量。点击“同意并继续”后，系统会请求连接授权。"

    /**
     * privacy and terms are URLs, opened by WorkspaceSupport.web in a page titled with the
     * document name.
     */
    fun privacy(
        c: Context,
        privacy: String,
        terms: String,
        onAccepted: () -> Unit,
        onRejected: () -> Unit
    ): WorkspaceSheet {
        val sheet = WorkspaceSheet(c, "欢迎使用万联云网关", false)
        // With cancelling turned off, back and outside taps do nothing, so neither callback can be
        // skipped.
        sheet.dialog.setCancelable(false)
        sheet.content.apply {
            addView(
                PageUi.text(
                    c,
                    "连接你的企业工作空间。",
                    21f,
                    bold = true
                )
            )
            addView(PageUi.gap(c, 16))
            addView(
                PageUi.text(
                    c,
                    "开始使用前，请阅读《用户协议》和《隐私政策》，了解我们如何收集、使用、存储和保护您的个人信息。",
                    13f,
                    center = true
                )
            )
            addView(PageUi.gap(c, 20))
            // The two document links are stacked in one column with a divider and wrapped in a
            // card.
            val docs = PageUi.column(c).apply {
                addView(
                    PageUi.entry(c, "用户协议", "", R.drawable.workspace_log) {
                        WorkspaceSupport.web(c, "用户协议", terms)
                    }
                )
                addView(PageUi.line(c))
                addView(
                    PageUi.entry(c, "隐私政策", "", R.drawable.ic_security) {
                        WorkspaceSupport.web(c, "隐私政策", privacy)
                    }
                )
            }
            addView(PageUi.card(c, docs))
            addView(PageUi.gap(c, 18))
            addView(
                PageUi.text(
                    c,
                    "应用通过网络提供连接服务；需要系统权限时，会另行说明用途并由你确认。",
                    12f,
                    center = true
                )
            )
            addView(PageUi.gap(c, 12))
            addView(
                PageUi.text(
                    c,
                    "点击“已阅读并同意”表示接受上述条款；不同意则无法继续使用。",
                    11f,
                    center = true
                )
            )
            val decline = WorkspaceUi.button(c, "不同意", true)
            // Dismissal comes before the callback, so onRejected runs with the sheet already
            // closed.
            decline.setOnClickListener { sheet.dialog.dismiss(); onRejected() }
            // A full-width button 48dp high with 20dp above it.
            addView(decline, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WorkspaceUi.dp(c, 48)).apply {
                topMargin = WorkspaceUi.dp(c, 20)
            })
            val agree = WorkspaceUi.button(c, "已阅读并同意")
            agree.setOnClickListener { sheet.dialog.dismiss(); onAccepted() }
            // The accept button is handed to the sheet's primary slot rather than added to the
            // content column, unlike the decline button.
            sheet.primary(agree)
        }
        return sheet
    }
}
