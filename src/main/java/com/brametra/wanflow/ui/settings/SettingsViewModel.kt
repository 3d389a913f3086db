/*
 * Backs the settings screen: at construction it fills its LiveData fields from GlobalVariables,
 * SharedPreferences and GlobalApplication, and each toggle setter updates both its LiveData and
 * the stored value. When a token is present, logout fires two asynchronous OkHttp POSTs and does
 * not wait for them. It then wipes workspace caches, GlobalVariables user fields and the matching
 * Keychain entries, keeping the uuid. The UI learns of the logged-out state through postValue, so
 * observers see it only after the call returns.
 */
package com.brametra.wanflow.ui.settings

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.workspace.GatewayConnector
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.RuleTemplates
import com.brametra.wanflow.ui.workspace.WorkspaceDns
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * 设置 ViewModel
 * 
 * 管理设置页面的数据和业务逻辑
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Application context, used for SharedPreferences, the Keychain and rule loading; it lives as
     * long as the process, not as long as any one screen.
     */
    private val context: Context = application.applicationContext
    
    // 应用版本
    private val _appVersion = MutableLiveData<String>()
    val appVersion: LiveData<String> = _appVersion
    
    // 远程 DNS 开关状态
    private val _remoteDnsEnabled = MutableLiveData<Boolean>()
    val remoteDnsEnabled: LiveData<Boolean> = _remoteDnsEnabled
    
    // 智能分流开关状态
    private val _smartRoutingEnabled = MutableLiveData<Boolean>()
    val smartRoutingEnabled: LiveData<Boolean> = _smartRoutingEnabled
    
    // 用户昵称
    private val _userNickname = MutableLiveData<String>()
    val userNickname: LiveData<String> = _userNickname
    
    // 用户邮箱
    private val _userEmail = MutableLiveData<String>()
    val userEmail: LiveData<String> = _userEmail
    
    // 用户角色
    private val _userRole = MutableLiveData<String>()
    val userRole: LiveData<String> = _userRole
    
    // 用户角色标签可见性
    private val _userRoleVisible = MutableLiveData<Boolean>()
    val userRoleVisible: LiveData<Boolean> = _userRoleVisible
    
    // 是否已登录
    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean> = _isLoggedIn
    
    init {
        _appVersion.value = GlobalVariables.curVersion
        // Only the exact string "1" counts as enabled; any other value, including empty, shows the
        // switch off.
        _remoteDnsEnabled.value = GlobalVariables.wf_remote_dns == "1"
        // 初始化智能分流开关状态（从SharedPreferences读取）
        val prefs = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // Defaults to off when the key has never been written; setSmartRoutingEnabled writes this
        // same file and key.
        _smartRoutingEnabled.value = prefs.getBoolean("smart_routing_enabled", false)
        // With no token, the nickname and email fields show sign-in prompts instead of account
        // data.
        _userNickname.value = if (GlobalVariables.wf_token.isEmpty()) "登录企业账号" else GlobalVariables.wf_nickname
        // When logged in, an empty email falls back to the phone number, so a phone-only account
        // still shows a contact line.
        _userEmail.value = if (GlobalVariables.wf_token.isEmpty()) "连接你的企业工作空间" else 
            GlobalVariables.wf_email.ifEmpty { GlobalVariables.wf_phone }
        // Any role other than exactly "admin", including empty, gets the user label; visibility is
        // set separately below, so an empty role gets that text but stays hidden.
        _userRole.value = if (GlobalVariables.wf_roles == "admin") "管理员" else "用户"
        _userRoleVisible.value = GlobalVariables.wf_roles.isNotEmpty()
        // Read from GlobalApplication on its own, separately from the token checks above.
        _isLoggedIn.value = GlobalApplication.isLoggedIn()
    }
    
    /**
     * 设置远程 DNS 开关
     */
    fun setRemoteDnsEnabled(enabled: Boolean) {
        // Set with value rather than postValue, so this must be called on the main thread.
        _remoteDnsEnabled.value = enabled
        // Stored as "1" or "0" so that the check in init reads it back the same way.
        GlobalVariables.wf_remote_dns = if (enabled) "1" else "0"
        // 保存到 Keychain
        KeychainManager.setString(context, "wf_remote_dns", GlobalVariables.wf_remote_dns)
    }
    
    /**
     * 设置智能分流开关
     */
    fun setSmartRoutingEnabled(enabled: Boolean) {
        _smartRoutingEnabled.value = enabled
        
        // 保存到SharedPreferences
        context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("smart_routing_enabled", enabled)
            .apply()
        
        // 如果开启智能分流，预加载中国IP规则
        if (enabled) {
            // Runs on the IO dispatcher inside viewModelScope, so the job is cancelled if the
            // ViewModel is cleared; switching the toggle off does not cancel a load already
            // running.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    android.util.Log.i("SettingsViewModel", "🚀 开始预加载中国IP规则...")
                    // The returned text is only measured and logged here; nothing in this method
                    // keeps it.
                    val rules = com.brametra.wanflow.utils.ChinaIPExtractor.getChinaIPRules(context)
                    // lines() splits on line breaks, so a trailing newline adds an empty entry;
                    // for example "a\nb\n" counts as 3.
                    val ruleCount = rules.lines().size
                    val ruleLength = rules.length
                    
                    android.util.Log.i("SettingsViewModel", "✅ 智能分流预加载完成:")
                    android.util.Log.i("SettingsViewModel", "   - IP规则数量: ${ruleCount}条")
                    android.util.Log.i("SettingsViewModel", "   - 规则总大小: ${ruleLength}字符")
                    android.util.Log.i("SettingsViewModel", "   - 缓存状态: 已缓存")
                    android.util.Log.i("SettingsViewModel", "📋 规则示例:")
                    rules.lines().take(3).forEachIndexed { index, line ->
                        android.util.Log.i("SettingsViewModel", "   ${index + 1}. $line")
                    }
                } catch (e: Exception) {
                    // Failures are logged and swallowed, so the switch stays on and its saved
                    // preference stays true.
                    android.util.Log.e("SettingsViewModel", "❌ 预加载中国IP规则失败: ${e.message}", e)
                }
            }
        }
    }
    
    /**
     * 退出登录
     */
    fun logout() {
        // Server calls run only when a token exists, but local data is cleared in every case.
        if (GlobalVariables.wf_token.isNotEmpty()) {
            // 执行设备注销
            logoutDevice()
            // 执行官方服务器注销
            doLogoutOfficial()
        }
        
        // 清除本地用户数据
        clearLocalUserData()
    }
    
    /**
     * 设备注销
     */
    private fun logoutDevice() {
        // A max count of zero skips only the device request; the account logout below still runs.
        if (GlobalVariables.wf_user_max_count == 0) {
            LogUtils.writeLog("设备跳过注销", LogUtils.LogType.INFO)
            return
        }
        
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uuid", GlobalVariables.wf_uuid)
            .add("token", GlobalVariables.wf_session)
            .add("user_id", GlobalVariables.wf_uid)
            .add("os", GlobalVariables.wf_os)
            .add("name", GlobalVariables.wf_devicename)
            .build()
        
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}app/devices/logout")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .post(formBody)
            .build()
        
        // enqueue returns at once and runs the call on OkHttp's threads. Local data is therefore
        // cleared before the server replies, but the form and header already hold the session, uid
        // and token values read above.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SettingsViewModel", "设备注销请求失败: ${e.message}", e)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // Closing the response releases the connection; its status and body are not read.
                response.close()
            }
        })
    }
    
    /**
     * 官方服务器注销
     */
    private fun doLogoutOfficial() {
        // Same fire-and-forget pattern as logoutDevice, with an empty form body; the token is sent
        // only in the Authorization header.
        val client = OkHttpClient()
        val formBody = FormBody.Builder().build()
        
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}user/logout")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .post(formBody)
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SettingsViewModel", "官方服务器注销请求失败: ${e.message}", e)
            }
            
            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }
    
    /**
     * 清除本地用户数据
     * 清除所有用户相关数据并更新UI
     */
    private fun clearLocalUserData() {
        // 清除多网配置与规则缓存
        WorkspaceDns.reset(context)
        // Workspace caches are reset before the user fields are cleared.
        RuleTemplates.reset()
        GatewayConnector.reset()
        // Replaces sales info with a fresh default Sales instance; its Keychain entry is blanked
        // further down.
        WorkspaceSupport.sales = WorkspaceSupport.Sales()
        
        // 保存 uuid，注销时不清理
        val savedUuid = GlobalVariables.wf_uuid
        
        // 清空 GlobalVariables 中的用户数据
        GlobalVariables.wf_uid = ""
        GlobalVariables.wf_nickname = ""
        GlobalVariables.wf_email = ""
        GlobalVariables.wf_company = ""
        GlobalVariables.wf_org_is_verified = 0
        GlobalVariables.wf_phone = ""
        GlobalVariables.wf_token_type = ""
        GlobalVariables.wf_token = ""
        GlobalVariables.wf_session = ""
        GlobalVariables.wf_session_expire = ""
        GlobalVariables.wf_selectServerID = ""
        // 重置多网仓库的内存状态
        MeshRepository.reset()
        // This Keychain key is blanked right away, while the other Keychain keys are written after
        // the UI update.
        GlobalVariables.wf_selected_saas_id = ""
        KeychainManager.setString(context, "wf_selected_saas_id", "")
        GlobalVariables.wf_selectSaaSID = ""
        GlobalVariables.wf_selectRulePackageID = ""
        GlobalVariables.wf_roles = ""
        
        // 恢复保存的 uuid
        GlobalVariables.wf_uuid = savedUuid
        
        // 更新UI（在主线程）
        _userNickname.postValue("登录企业账号")
        // postValue queues these for the main thread, so logout can run from any thread; if a
        // field is posted several times before delivery, only its last value is shown.
        _userEmail.postValue("连接你的企业工作空间")
        // Role text becomes empty here, whereas init always sets a label; the label is hidden
        // anyway.
        _userRole.postValue("")
        _userRoleVisible.postValue(false)
        _isLoggedIn.postValue(false)
        
        // 清除 Keychain 中的用户数据（保留 uuid）
        KeychainManager.setString(context, "wf_uid", "")
        KeychainManager.setString(context, "wf_nickname", "")
        KeychainManager.setString(context, "wf_email", "")
        KeychainManager.setString(context, "wf_company", "")
        KeychainManager.setString(context, "wf_phone", "")
        KeychainManager.setString(context, "wf_token_type", "")
        KeychainManager.setString(context, "wf_token", "")
        KeychainManager.setString(context, "wf_session", "")
        KeychainManager.setString(context, "wf_session_expire", "")
        KeychainManager.setString(context, "wf_selectServerID", "")
        KeychainManager.setString(context, "wf_selectSaaSID", "")
        KeychainManager.setString(context, "wf_selectRulePackageID", "")
        KeychainManager.setString(context, "wf_roles", "")
        KeychainManager.setString(context, "wf_sales", "")
        // Written back explicitly so the device id survives logout in storage as well as in
        // memory.
        KeychainManager.setString(context, "wf_uuid", savedUuid)
        
        // 更新 GlobalApplication 登录状态
        GlobalApplication.setLoggedIn(false)
        
        // Logged after every store is cleared, whether or not the server requests succeed.
        LogUtils.writeLog("用户退出登录成功，已清除用户数据", LogUtils.LogType.INFO)
    }
}
