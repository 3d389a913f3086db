/*
 * Signs a user into a workspace with account and password, then loads the user's profile and
 * registers this device before opening MainActivity. A successful login leads through three
 * chained OkHttp requests: doLoginOfficial, then getUserInfo, then updateAddDevice. Each request
 * calls the next one from its callback on the UI thread. All three share GlobalVariables: the
 * token stored by the login step becomes the Authorization header for the later two requests.
 * Failures stop the chain with a dialog, and the retry buttons re-enter the chain at the step that
 * failed.
 */
package com.brametra.wanflow

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.brametra.wanflow.databinding.ActivityLoginBinding
import com.brametra.wanflow.ui.workspace.WorkspaceLoginStyle
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * One client per screen, so onDestroy can cancel every call this screen started through its
     * dispatcher without touching other screens' requests.
     */
    private val client = OkHttpClient()

    /**
     * Views and listeners are wired before the logged-in check, so even a screen that leaves at
     * once has a fully bound layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()

        // 初始化ViewBinding
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The login button follows the agreement checkbox; enableUI later turns it back on after
        // each response regardless of the checkbox.
        binding.cbAgreeTerms.setOnCheckedChangeListener { _, isChecked ->
            binding.btnLogin.isEnabled = isChecked
        }
        WorkspaceLoginStyle.apply(binding)
        setupTermsText()
        binding.loginContact.setOnClickListener { WorkspaceSupport.support(this) }
        binding.loginHelp.setOnClickListener { WorkspaceSupport.support(this) }

        // 登录按钮点击事件
        binding.btnLogin.setOnClickListener {
            // Both fields are trimmed before checking and sending, so a password typed as "  ab  "
            // becomes "ab" and fails the four-character minimum.
            val username = binding.etUsername.text.toString().trim()
            val password = binding.etPassword.text.toString().trim()

            // Only the first failing rule is reported, in this order: empty account, password
            // shorter than 4 characters, unchecked agreement.
            val error = when {
                username.isEmpty() -> "请输入企业账号"
                password.length < 4 -> "请输入有效的登录密码"
                !binding.cbAgreeTerms.isChecked -> "请先阅读并同意用户协议与隐私政策"
                else -> null
            }
            binding.loginError.text = error ?: ""
            // The error label is hidden on success so a message from an earlier attempt does not
            // linger above a login in progress.
            binding.loginError.visibility = if (error == null) View.GONE else View.VISIBLE
            if (error != null) return@setOnClickListener

            doLoginOfficial(username, password)
        }

        // 检查是否已经登录
        if (GlobalApplication.isLoggedIn()) {
            // navigateToMainActivity also finishes this screen, so a stored session skips the form
            // entirely.
            navigateToMainActivity()
        }
    }


    // Requests still in flight are cancelled, so no answer reaches this screen once it is gone.
    override fun onDestroy() {
        // OkHttp reports cancelled calls through onFailure, which is one reason every dialog
        // helper checks isFinishing and isDestroyed before showing.
        client.dispatcher.cancelAll()
        super.onDestroy()
    }

    // 点击空白区域隐藏软键盘并清除焦点
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a touch-down is inspected. Focus must sit in an EditText, and the raw screen
        // coordinates are compared with that field's on-screen rectangle.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                // getGlobalVisibleRect fills the rectangle in screen coordinates, matching rawX
                // and rawY rather than view-local coordinates.
                view.getGlobalVisibleRect(outRect)
                
                // 检查触摸位置是否在EditText外部
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    // 隐藏键盘
                    hideKeyboard()
                    
                    // 清除EditText焦点
                    clearFocus()
                }
            }
        }
        // The event is always passed on, so a tap outside the field still reaches the button or
        // view underneath after the keyboard closes.
        return super.dispatchTouchEvent(ev)
    }

    // 清除EditText焦点
    private fun clearFocus() {
        binding.etUsername.clearFocus()
        binding.etPassword.clearFocus()
    }

    // 隐藏软键盘
    private fun hideKeyboard() {
        // hideKeyboard needs the focused view's window token, which is why dispatchTouchEvent
        // calls it before clearFocus.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        val currentFocusView = currentFocus
        if (currentFocusView != null) {
            imm.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
        }
    }

    /**
     * 官方API登录
     */
    private fun doLoginOfficial(username: String, password: String) {
        // The button label changes and the button is disabled before the request goes out, so a
        // second tap cannot start a parallel login.
        showLoading(true)
        binding.btnLogin.isEnabled = false

        // The account is sent as "email" when it matches the platform e-mail pattern, otherwise as
        // "phone"; exactly one of the two fields is ever present.
        val formBody = FormBody.Builder()
        
        // 判断是否为邮箱
        if (isValidEmail(username)) {
            formBody.add("email", username)
        } else {
            formBody.add("phone", username)
        }
        
        formBody.add("password", password)
        // Device identity and app version from GlobalVariables travel with the credentials.
        // updateAddDevice sends the same uuid, os, name and version again.
        formBody.add("uuid", GlobalVariables.wf_uuid)
        formBody.add("os", GlobalVariables.wf_os)
        formBody.add("name", GlobalVariables.wf_devicename)
        formBody.add("app_version", GlobalVariables.curVersion)

        // The endpoint is appended directly to wf_api_offical, so that base value has to end with
        // a slash.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}user/login")
            .post(formBody.build())
            .build()

        LogUtils.writeLog("正在登录...", LogUtils.LogType.INFO)
        
        // enqueue runs the call on OkHttp's worker threads; both callbacks hop back with
        // runOnUiThread before touching views.
        client.newCall(request).enqueue(object : Callback {
            // Network failure restores the button and offers a retry that calls doLoginOfficial
            // again with the current field contents.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    showNetworkErrorDialog("登录失败，请检查网络连接")
                    LogUtils.writeLog("登录失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread because string() performs I/O and can be
                // consumed only once; the UI block receives the resulting text.
                val responseBody = response.body?.string()
                runOnUiThread {
                    showLoading(false)
                    enableUI()

                    if (responseBody != null) {
                        try {
                            // The HTTP status is not consulted here; success or failure is decided
                            // only from the JSON body, and a non-JSON body lands in the catch
                            // below.
                            val json = JSONObject(responseBody)
                            
                            // 检查错误
                            val error = json.optString("error")
                            // optString yields an empty string when "error" is absent, so any
                            // non-empty "error" value ends the login with that text shown to the
                            // user.
                            if (error.isNotEmpty()) {
                                showLoginErrorDialog(error)
                                LogUtils.writeLog("登录失败: $error", LogUtils.LogType.ERROR)
                                return@runOnUiThread
                            }

                            // 获取token信息
                            val tokenType = json.optString("token_type", "Bearer")
                            // A missing or empty access_token counts as a failed login even when
                            // no "error" field was sent.
                            val accessToken = json.optString("access_token", "")
                            val expiresIn = json.optLong("expires_in", 0)
                            
                            if (accessToken.isNotEmpty()) {
                                GlobalVariables.wf_token_type = tokenType
                                // wf_token stores the full header value, for example "Bearer
                                // abc123". getUserInfo and updateAddDevice send it unchanged as
                                // Authorization.
                                GlobalVariables.wf_token = "$tokenType $accessToken"
                                
                                // 计算token过期时间
                                if (expiresIn > 0) {
                                    // The expiry is computed on this device's clock. With
                                    // expires_in 7200, the stored time is two hours from now in
                                    // local time, formatted as "yyyy-MM-dd HH:mm:ss". When
                                    // expires_in is 0 or missing, wf_session_expire keeps its
                                    // previous value.
                                    val calendar = Calendar.getInstance()
                                    calendar.add(Calendar.SECOND, expiresIn.toInt())
                                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    GlobalVariables.wf_session_expire = dateFormat.format(calendar.time)
                                }

                                // 获取设备信息
                                val device = json.optJSONObject("device")
                                // Without a "device" object, wf_session keeps its earlier value,
                                // and that earlier value is what gets saved and later sent as the
                                // device token.
                                if (device != null) {
                                    GlobalVariables.wf_session = device.optString("token", "")
                                }

                                // 保存到Keychain
                                KeychainManager.setString(this@LoginActivity, "wf_token_type", GlobalVariables.wf_token_type)
                                // The four token values are saved through KeychainManager before
                                // the profile request starts, so they are stored even if
                                // getUserInfo later fails.
                                KeychainManager.setString(this@LoginActivity, "wf_token", GlobalVariables.wf_token)
                                KeychainManager.setString(this@LoginActivity, "wf_session", GlobalVariables.wf_session)
                                KeychainManager.setString(this@LoginActivity, "wf_session_expire", GlobalVariables.wf_session_expire)
                                
                                // The login button stays disabled until getUserInfo's callback
                                // runs enableUI.
                                LogUtils.writeLog("登录成功，正在获取用户信息", LogUtils.LogType.INFO)
                                
                                // 获取用户信息
                                getUserInfo()
                            } else {
                                showLoginErrorDialog("获取Token失败")
                                LogUtils.writeLog("登录失败: 获取Token失败", LogUtils.LogType.ERROR)
                            }
                        } catch (e: Exception) {
                            // Covers malformed JSON and any exception thrown while storing the
                            // token; the user sees a generic parse error dialog.
                            Log.e("WanFlow", "解析登录响应时出错", e)
                            showLoginErrorDialog("登录响应解析错误")
                            LogUtils.writeLog("登录失败: 解析响应出错 ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        // A response without a body object falls here.
                        showLoginErrorDialog("登录失败，请重试")
                        LogUtils.writeLog("登录失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }

    /**
     * Only the button label signals loading; enabling and disabling are handled separately by
     * callers and enableUI.
     */
    private fun showLoading(show: Boolean) {
        binding.btnLogin.text = if (show) "正在登录…" else "登录工作空间"
    }

    /**
     * android.util.Patterns.EMAIL_ADDRESS must match the whole string, so an account with
     * surrounding text counts as a phone number.
     */
    private fun isValidEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * enableUI turns the button on even when the agreement box is unchecked, because it does not
     * look at the checkbox.
     */
    private fun enableUI() {
        binding.btnLogin.isEnabled = true
        showLoading(false)
    }

    private fun showLoginErrorDialog(message: String) {
        // Callbacks can arrive after the screen is finishing or destroyed, and building a dialog
        // on a dead activity would fail, so the call is dropped.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle("登录失败")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ -> }
            .show()
    }

    private fun showNetworkErrorDialog(message: String) {
        if (isFinishing || isDestroyed) return
        // Used by both the login and profile steps. Retry always restarts from doLoginOfficial,
        // not from the step that failed.
        MaterialAlertDialogBuilder(this)
            .setTitle("网络错误")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ ->
                val username = binding.etUsername.text.toString().trim()
                val password = binding.etPassword.text.toString().trim()
                // Retry skips the validation in the click listener and sends whatever the fields
                // hold at that moment.
                doLoginOfficial(username, password)
            }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        // This step runs only after a token has been stored; it disables the button again because
        // the previous callback re-enabled it.
        showLoading(true)
        binding.btnLogin.isEnabled = false

        // The request is authorised only by the header built in doLoginOfficial; an empty wf_token
        // would be sent as-is.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}user/userinfo")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    showNetworkErrorDialog("获取用户信息失败，请检查网络连接")
                    LogUtils.writeLog("获取用户信息失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // As in the login callback, the body is read off the main thread before the UI
                // hop.
                val responseBody = response.body?.string()
                runOnUiThread {
                    showLoading(false)
                    enableUI()

                    // Unlike the login step, this step requires an HTTP success status and a
                    // non-empty body before it parses anything.
                    if (responseBody != null && responseBody.isNotEmpty() && response.isSuccessful) {
                        try {
                            Log.d("WanFlow", "LoginActivity getUserInfo 响应内容: $responseBody")
                            
                            val json = JSONObject(responseBody)
                            val user = json.optJSONObject("user")
                            val organizations = json.optJSONArray("organizations")

                            // Every profile field falls back to an empty string or 0 when missing,
                            // so a sparse "user" object still counts as a successful load.
                            if (user != null) {
                                // 保存用户基本信息
                                GlobalVariables.wf_uid = user.optString("id", "")
                                GlobalVariables.wf_nickname = user.optString("name", "")
                                GlobalVariables.wf_email = user.optString("email", "")
                                GlobalVariables.wf_phone = user.optString("phone", "")
                                GlobalVariables.wf_user_max_count = user.optInt("app_count", 0)
                                GlobalVariables.wf_saas_rule_only = user.optInt("saas_rule_only", 0)
                                GlobalVariables.wf_upload_limit = user.optInt("upload_limit", 0)
                                GlobalVariables.wf_download_limit = user.optInt("download_limit", 0)
                                Log.d("WanFlow", "限速 upload=${GlobalVariables.wf_upload_limit}Mbps download=${GlobalVariables.wf_download_limit}Mbps")

                                // 保存组织信息
                                if (organizations != null && organizations.length() > 0) {
                                    // Only the first organization is used; when the array is
                                    // missing or empty, wf_company and wf_org_is_verified keep
                                    // their previous values.
                                    val org = organizations.getJSONObject(0)
                                    GlobalVariables.wf_company = org.optString("name", "")
                                    GlobalVariables.wf_org_is_verified = org.optInt("is_verified")
                                }

                                // 检查用户角色
                                val roles = json.optJSONArray("roles")
                                if (roles != null) {
                                    // The role is reset to "user" only when a roles array exists,
                                    // and any "admin" entry wins: ["user","admin"] gives "admin".
                                    // When there is no array, the previous wf_roles is kept.
                                    GlobalVariables.wf_roles = "user"
                                    for (i in 0 until roles.length()) {
                                        val role = roles.getString(i)
                                        if (role == "admin") {
                                            GlobalVariables.wf_roles = "admin"
                                            break
                                        }
                                    }
                                }
                                Log.d("WanFlow", "用户角色: ${GlobalVariables.wf_roles}")

                                GlobalVariables.wf_face_verified = json.optBoolean("face_verified", false)
                                // The sales object is parsed into WorkspaceSupport.sales for
                                // immediate use and saved as raw JSON text, or as an empty string
                                // when absent, for later sessions.
                                WorkspaceSupport.sales = WorkspaceSupport.Sales.from(json.optJSONObject("sales"))
                                KeychainManager.setString(this@LoginActivity, "wf_sales", json.optJSONObject("sales")?.toString().orEmpty())
                                Log.d("WanFlow", "getUserInfo face_verified = ${GlobalVariables.wf_face_verified}")
                                // 保存用户信息
                                saveUserInfo()

                                // 设置登录状态
                                GlobalApplication.setLoggedIn(true)

                                // At this point the session is already marked logged in, so a
                                // failed or cancelled device update no longer blocks entry.
                                LogUtils.writeLog("用户 ${GlobalVariables.wf_nickname}(${GlobalVariables.wf_uid}) 登录成功", LogUtils.LogType.INFO)

                                // 更新设备信息
                                updateAddDevice()
                            } else {
                                showLoginErrorDialog("获取用户信息失败，请重试")
                                LogUtils.writeLog("获取用户信息失败: 未找到用户数据", LogUtils.LogType.ERROR)
                            }
                        } catch (e: Exception) {
                            Log.e("WanFlow", "解析用户信息时出错", e)
                            showLoginErrorDialog("解析用户信息时出错")
                            LogUtils.writeLog("获取用户信息失败: 解析出错 ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        showLoginErrorDialog("获取用户信息失败，请重试")
                        LogUtils.writeLog("获取用户信息失败: 响应为空或状态码错误", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }

    /**
     * 更新设备信息
     */
    private fun updateAddDevice() {
        // The transition overlap is turned off on the way into MainActivity; only the Cancel path
        // of the device dialog restores it.
        window.allowEnterTransitionOverlap = false // 禁止进入过渡重叠
        // The login is done; the button stays off until MainActivity opens.
        binding.btnLogin.isEnabled = false
        
        // A wf_user_max_count of 0 (absent app_count defaults to 0) skips device registration and
        // opens MainActivity after 300 ms.
        if (GlobalVariables.wf_user_max_count == 0) {
            LogUtils.writeLog("用户跳过设备信息更新", LogUtils.LogType.INFO)
            Handler(Looper.getMainLooper()).postDelayed({
                navigateToMainActivity()
            },300)
            return
        }

        // The device token sent here is wf_session from the login response's "device" object,
        // paired with the user id from the profile.
        val formBody = FormBody.Builder()
            .add("uuid", GlobalVariables.wf_uuid)
            .add("token", GlobalVariables.wf_session)
            .add("user_id", GlobalVariables.wf_uid)
            .add("os", GlobalVariables.wf_os)
            .add("name", GlobalVariables.wf_devicename)
            .add("app_version", GlobalVariables.curVersion)
            .build()

        // Same Authorization header as getUserInfo. Retrying from the error dialog resends this
        // whole request.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}app/devices/update")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .post(formBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // The error is classified by exception type or by message text. An unknown
                    // host or "Failed to connect" means the server is unreachable, a socket
                    // timeout or "timeout" means a slow server, and anything else shows the raw
                    // message.
                    val errorMsg = if (e is java.net.UnknownHostException || 
                                      e.message?.contains("Failed to connect") == true) {
                        "无法连接到服务器，请检查网络连接"
                    } else if (e is java.net.SocketTimeoutException || 
                              e.message?.contains("timeout") == true) {
                        "服务器响应超时，请稍后重试"
                    } else {
                        "网络连接失败: ${e.message}"
                    }
                    
                    Log.e("WanFlow", errorMsg, e)
                    LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                    showUpdateDeviceErrorDialog(errorMsg)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                runOnUiThread {
                    if (!response.isSuccessful) {
                        // Non-2xx statuses stop here with a fixed text for 401, 403, 404 and 500,
                        // and a generic text with the numeric code for every other status.
                        val errorMsg = when (response.code) {
                            401 -> "认证失败，请重新登录"
                            403 -> "您没有权限执行此操作"
                            404 -> "请求的资源不存在"
                            500 -> "服务器内部错误，请稍后重试"
                            else -> "服务器返回错误: ${response.code}"
                        }
                        
                        Log.e("WanFlow", errorMsg)
                        LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                        showUpdateDeviceErrorDialog(errorMsg)
                        return@runOnUiThread
                    }
                    
                    if (responseBody != null) {
                        try {
                            // A "code" field other than 0 is treated as failure:
                            // {"code":3,"message":"x"} shows code 3 and "x". A body without "code"
                            // counts as success.
                            val json = JSONObject(responseBody)
                            
                            // 检查响应是否包含错误
                            if (json.has("code") && json.getInt("code") != 0) {
                                val errorMsg = "更新设备信息失败: 错误码 ${json.getInt("code")}, ${json.optString("message", "未知错误")}"
                                Log.e("WanFlow", errorMsg)
                                LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                                showUpdateDeviceErrorDialog(errorMsg)
                                return@runOnUiThread
                            }
                            
                            // 设备信息更新成功
                            LogUtils.writeLog("用户设备信息更新成功", LogUtils.LogType.INFO)
                            
                            // Success opens MainActivity after the same 300 ms delay used when the
                            // update is skipped.
                            Handler(Looper.getMainLooper()).postDelayed({
                                navigateToMainActivity()
                            }, 300) // 延时跳转
                            
                        } catch (e: Exception) {
                            Log.e("WanFlow", "更新设备信息解析错误", e)
                            showUpdateDeviceErrorDialog("更新设备信息解析错误: ${e.message}")
                        }
                    } else {
                        showUpdateDeviceErrorDialog("服务器返回数据为空")
                    }
                }
            }
        })
    }
    
    /**
     * 显示更新设备信息错误对话框
     */
    private fun showUpdateDeviceErrorDialog(errorMessage: String = "更新设备信息失败，请重试") {
        // Every device-update failure goes through this dialog. The button stays disabled, so the
        // dialog's two buttons are the only ways forward.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle("提示")
            .setMessage(errorMessage)
            .setPositiveButton("重试") { _, _ ->
                updateAddDevice()
            }
            .setNegativeButton("取消") { _, _ ->
                // 用户选择取消，恢复过渡重叠并继续跳转
                window.allowEnterTransitionOverlap = true
                LogUtils.writeLog("用户设备信息更新失败", LogUtils.LogType.ERROR)
                // Cancel still proceeds into the app, because the login and profile steps have
                // already succeeded and set the logged-in flag.
                navigateToMainActivity()
            }
            .show()
    }

    /**
     * 保存用户信息到Keychain和SharedPreferences
     */
    private fun saveUserInfo() {
        // Text identity fields go to KeychainManager; the numeric limits and the face flag go to
        // plain SharedPreferences below.
        KeychainManager.setString(this, "wf_uid", GlobalVariables.wf_uid)
        KeychainManager.setString(this, "wf_nickname", GlobalVariables.wf_nickname)
        KeychainManager.setString(this, "wf_email", GlobalVariables.wf_email)
        KeychainManager.setString(this, "wf_company", GlobalVariables.wf_company)
        KeychainManager.setString(this, "wf_phone", GlobalVariables.wf_phone)
        KeychainManager.setString(this, "wf_roles", GlobalVariables.wf_roles)
        
        // 保存限速和收费规则相关字段到普通SharedPreferences
        val editor: SharedPreferences.Editor = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).edit()
        // These keys in "wanflow_prefs" must match whatever code reads them back on later
        // launches.
        editor.putInt("wf_saas_rule_only", GlobalVariables.wf_saas_rule_only)
        editor.putInt("wf_upload_limit", GlobalVariables.wf_upload_limit)
        editor.putInt("wf_download_limit", GlobalVariables.wf_download_limit)
        editor.putInt("wf_user_max_count", GlobalVariables.wf_user_max_count)
        editor.putBoolean("wf_face_verified", GlobalVariables.wf_face_verified)
        // apply() writes asynchronously, so the values may reach disk only after MainActivity has
        // started.
        editor.apply()
        
        Log.d("WanFlow", "保存saas_rule_only值到SharedPreferences: ${GlobalVariables.wf_saas_rule_only}")
    }

    /**
     * 跳转到主活动
     */
    private fun navigateToMainActivity() {
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to the login form.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // 设置 TextView 显示可点击文本
    private fun setupTermsText() {
        val termsText = "我已阅读并同意用户协议与隐私政策"
        val spannable = SpannableString(termsText)
        // Offsets are found by searching the sentence: "用户协议" starts at 7 and "隐私政策" at 12. The
        // spans are therefore [7,11) and [12,16). Both phrases must stay in the text and keep four
        // characters, or the offsets go wrong.
        val termsStart = termsText.indexOf("用户协议")
        val termsEnd = termsStart + 4
        val privacyStart = termsText.indexOf("隐私政策")
        val privacyEnd = privacyStart + 4

        // 链接颜色
        val blue = Color.parseColor("#637FA4")

        // 用户协议点击事件
        val userAgreement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 跳转到用户协议页面
                openUrl(GlobalVariables.tos_link)
            }
            // Underline is removed and the link color is set here, on the paint each span uses
            // when drawn.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = blue
            }
        }
        // 隐私政策链接
        val privacy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 跳转到隐私政策页面
                openUrl(GlobalVariables.privacy_link)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = blue
            }
        }
        // EXCLUSIVE_EXCLUSIVE keeps each span from growing if text is ever inserted at its edges.
        spannable.setSpan(userAgreement, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(privacy, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 设置链接颜色
        spannable.setSpan(ForegroundColorSpan(blue), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(blue), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.tvTermsContent.text = spannable
        // LinkMovementMethod is what lets a tap on the TextView reach the ClickableSpans; the
        // transparent highlight stops the pressed link from flashing a background.
        binding.tvTermsContent.movementMethod = LinkMovementMethod.getInstance()
        binding.tvTermsContent.highlightColor = Color.TRANSPARENT
    }

    private fun openUrl(url: String) {
        // The page title is chosen by comparing the URL with tos_link; any other URL, including
        // privacy_link, gets the privacy-policy title.
        val isTos = url == GlobalVariables.tos_link
        val title = if (isTos) "用户协议" else "隐私政策"
        WorkspaceSupport.web(this, title, url)
    }
}
