/*
 * Restyles an already inflated login layout in place. It inserts a heading above the form, then
 * recolours and resizes the fields, error text, terms and links. Instead of replacing views, it
 * copies the look of WorkspaceUi's builders onto the existing ones. It must run after the binding
 * is inflated, and only once, because each call inserts two more heading views.
 */
package com.brametra.wanflow.ui.workspace

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import com.brametra.wanflow.databinding.ActivityLoginBinding

/** Gives the login screen the workspace look, in code, over the plain layout. */
object WorkspaceLoginStyle {
    fun apply(b: ActivityLoginBinding) {
        val c = b.root.context
        (c as? Activity)?.window?.statusBarColor = Color.WHITE
        b.root.setBackgroundColor(Color.WHITE)
        // Assumes that the root's first child is the form LinearLayout; any other first child
        // makes this cast throw.
        val form = b.root.getChildAt(0) as LinearLayout
        // Heading above the fields.
        form.addView(WorkspaceUi.text(c, "万联云网关", 26f, true), 0)
        form.addView(WorkspaceUi.text(c, "登录你的企业工作空间", 14f).apply {
            setTextColor(WorkspaceUi.muted)
            setPadding(0, WorkspaceUi.dp(c, 8), 0, WorkspaceUi.dp(c, 28))
        }, 1)
        // The fields share the outline and focus behaviour of WorkspaceUi.input.
        val focus = WorkspaceUi.input(c, "", "").onFocusChangeListener
        listOf(b.etUsername, b.etPassword).forEach {
            it.background = WorkspaceUi.surface(c, WorkspaceUi.background, 10, WorkspaceUi.line)
            it.onFocusChangeListener = focus
            it.setTextColor(WorkspaceUi.ink)
            it.setHintTextColor(WorkspaceUi.muted)
            it.textSize = 15f
            it.setPadding(WorkspaceUi.dp(c, 14), 0, WorkspaceUi.dp(c, 14), 0)
        }
        b.loginError.setTextColor(WorkspaceUi.red)
        b.loginError.textSize = 13f
        b.cbAgreeTerms.buttonTintList = ColorStateList.valueOf(WorkspaceUi.blue)
        b.tvTermsContent.setTextColor(WorkspaceUi.body)
        b.tvTermsContent.textSize = 13f
        // The login button takes the look of a sheet's main action, disabled state included.
        val look = WorkspaceUi.button(c, "")
        b.btnLogin.background = look.background
        b.btnLogin.setTextColor(look.textColors)
        b.btnLogin.typeface = look.typeface
        b.btnLogin.isAllCaps = false
        b.btnLogin.textSize = 16f
        b.btnLogin.stateListAnimator = null
        listOf(b.loginContact, b.loginHelp).forEach {
            it.setTextColor(WorkspaceUi.blue)
            it.textSize = 13f
            it.gravity = Gravity.CENTER
        }
    }
}
