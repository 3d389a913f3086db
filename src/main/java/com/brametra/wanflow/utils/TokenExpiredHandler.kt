/*
 * Shows one non-cancelable "login expired" dialog when a 401 arrives and, once the user confirms,
 * runs an optional caller hook. It then wipes the session from GlobalVariables, KeychainManager
 * and shared preferences, and restarts at LoginActivity in a fresh task. Calls from any thread are
 * re-posted to the main looper, and the volatile isDialogShowing flag keeps a burst of 401s from
 * stacking dialogs. The Fragment overload only resolves the host activity and hands off to the
 * Context overload.
 */
package com.brametra.wanflow.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Token过期处理器
 */
object TokenExpiredHandler {

    /**
     * Set just before the dialog is shown and cleared on the button click or on dismissal; after
     * the re-post it is only touched on the main thread.
     */
    @Volatile
    private var isDialogShowing = false
    /**
     * Bound to the main looper so that callers on background threads can still reach the UI.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 处理401未授权错误（使用Context）
     * @param context 上下文
     * @param onLogout 可选的自定义登出逻辑（在标准清除前执行）
     */
    fun handle401Error(context: Context, onLogout: (() -> Unit)? = null) {
        // The reposted call runs every check again, so if another call has raised the flag in the
        // meantime, this one is suppressed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { handle401Error(context, onLogout) }
            return
        }
        // Duplicate 401s that arrive while the dialog is up are dropped, together with their
        // onLogout callbacks.
        if (isDialogShowing) {
            return
        }
        
        // A dialog needs an Activity window; for application or service contexts nothing is
        // cleared and only a warning is logged.
        val activity = when (context) {
            is Activity -> context
            else -> {
                isDialogShowing = false
                LogUtils.writeLog("Token过期但无法获取Activity上下文", LogUtils.LogType.WARNING)
                return
            }
        }
        
        // A finishing or destroyed activity cannot host a new dialog window, so the request is
        // dropped without clearing anything.
        if (activity.isFinishing || activity.isDestroyed) {
            isDialogShowing = false
            return
        }
        
        isDialogShowing = true
        
        // 显示对话框，只提供"重新登录"按钮
        MaterialAlertDialogBuilder(activity)
            .setTitle("登录已过期")
            .setMessage("您的登录状态已过期，请重新登录")
            .setCancelable(false)
            .setPositiveButton("重新登录") { dialog, _ ->
                dialog.dismiss()
                // Order matters: the caller's hook runs first, then the standard clearing, then
                // navigation, which finishes this activity.
                isDialogShowing = false
                // 执行自定义登出逻辑
                onLogout?.invoke()
                // 执行标准清除
                clearUserData(activity)
                // 导航到登录页面
                navigateToLogin(activity)
            }
            .setOnDismissListener {
                // dismiss() in the click handler also reaches this listener; it resets the flag
                // for every other way the dialog closes as well.
                isDialogShowing = false
            }
            .show()
    }
    
    /**
     * 处理401未授权错误（使用Fragment）
     * @param fragment Fragment实例
     * @param onLogout 可选的自定义登出逻辑（在标准清除前执行）
     */
    fun handle401Error(fragment: androidx.fragment.app.Fragment, onLogout: (() -> Unit)? = null) {
        // A fragment without an activity makes the 401 a silent no-op.
        val activity = fragment.activity ?: return
        handle401Error(activity, onLogout)
    }
    
    /**
     * 清除用户数据
     */
    private fun clearUserData(context: Context) {
        // 清除内存中的全局变量
        GlobalVariables.wf_token = ""
        GlobalVariables.wf_uid = ""
        GlobalVariables.wf_email = ""
        GlobalVariables.wf_phone = ""
        GlobalVariables.wf_nickname = ""
        GlobalVariables.wf_company = ""
        // The verification flag is numeric, so it goes back to 0 rather than an empty string.
        GlobalVariables.wf_org_is_verified = 0
        GlobalVariables.wf_roles = ""
        GlobalVariables.wf_session = ""
        GlobalVariables.wf_session_expire = ""
        GlobalVariables.wf_selectServerID = ""
        // The mesh state is reset together with the server-selection fields around it.
        MeshRepository.reset()
        GlobalVariables.wf_selected_saas_id = ""
        KeychainManager.setString(context, "wf_selected_saas_id", "")
        GlobalVariables.wf_selectServerType = ""
        GlobalVariables.wf_selectServerSaasIds = ""
        GlobalVariables.wf_selectSaaSID = ""
        GlobalVariables.wf_selectRulePackageID = ""
        GlobalVariables.currentNodeInfo = null
        
        // 清除KeychainManager中的持久化数据
        KeychainManager.setString(context, "wf_token", "")
        KeychainManager.setString(context, "wf_uid", "")
        KeychainManager.setString(context, "wf_email", "")
        KeychainManager.setString(context, "wf_nickname", "")
        KeychainManager.setString(context, "wf_selectServerID", "")
        KeychainManager.setString(context, "wf_selectServerType", "")
        KeychainManager.setString(context, "wf_selectServerSaasIds", "")
        WorkspaceSupport.sales = WorkspaceSupport.Sales()
        KeychainManager.setString(context, "wf_sales", "")
        
        // 清除SharedPreferences中的选中节点数据
        val sharedPref = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the in-memory preferences already lack these
        // keys when LoginActivity starts.
        sharedPref.edit()
            .remove("selected_node_id")
            .remove("selected_node_type")
            .remove("selected_node_saas_ids")
            .apply()
        // LoginActivity forwards a logged-in user to MainActivity, so the flag is cleared too.
        GlobalApplication.setLoggedIn(false)
        
        LogUtils.writeLog("Token过期，已清除用户数据", LogUtils.LogType.INFO)
    }
    
    /**
     * 导航到登录页面
     */
    private fun navigateToLogin(context: Context) {
        val intent = Intent(context, LoginActivity::class.java).apply {
            // CLEAR_TASK only takes effect together with NEW_TASK; the pair empties the back
            // stack, so Back cannot return to screens of the expired session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
        
        if (context is Activity) {
            // Finishes the activity that hosted the dialog.
            context.finish()
        }
    }
    
    /**
     * 检查响应码是否为401
     */
    fun isUnauthorized(responseCode: Int): Boolean {
        // Lets callers test an HTTP status before deciding to call handle401Error.
        return responseCode == 401
    }
}
