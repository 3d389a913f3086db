/*
 * Holds the tunnel state a workspace screen observes and drives the sing-box VPN service through
 * Intents. Starting and reloading first build a PendingLaunch from the selected node and/or the
 * prepared mesh snapshot, store it in SingBoxService.pending, and then send an Intent to
 * SingBoxVpnService. Stopping sends STOP_VPN, marks the tunnel closed and then polls
 * VpnStateManager. Running state flows from VpnStateManager.vpnStateLiveData into _isRunning and
 * status through an observer that is registered in init and removed in onCleared. Two OkHttp calls
 * check whether the device may connect and fetch node details; the node fetch writes into
 * GlobalVariables, which buildConfig later reads.
 */
package com.brametra.wanflow.ui.saas

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.singbox.NativeSingBoxConfig
import com.brametra.wanflow.singbox.PendingLaunch
import com.brametra.wanflow.singbox.SingBoxService
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.ui.workspace.GatewayConnector
import com.brametra.wanflow.ui.workspace.MeshConfig
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.VpnStateManager

import io.nekohasekai.libbox.StatusMessage

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * 工作空间 ViewModel - 核心网关状态管理
 * 
 * 采用 sing-box 作为唯一核心引擎
 * 
 * sing-box 工作空间状态类
 */
class SaasViewModel(application: Application) : AndroidViewModel(application),
    GatewayConnector.Host {

    /**
     * Log tag shared by every log call in this class.
     */
    companion object {
        private const val TAG = "SaasViewModel"
    }

    /**
     * Resolved on each access from the Application, so Intents and service starts never hold an
     * Activity context.
     */
    private val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Written only through setValue on the main thread: by the observer, by checkRunningStatus, by
     * the delayed init check and by the stop coroutine.
     */
    private val _isRunning = MutableLiveData<Boolean>(false)

    // 内核加载状态
    private val _isLibraryLoaded = MutableLiveData<Boolean>(true)  //Sing-box 始终已加载

    /**
     * Public and mutable, so screens may also write it; it holds the user-facing connection text.
     */
    val status = MutableLiveData<String>("VPN 未启动")
    /**
     * Read-only views over the private backing fields.
     */
    val isRunning: LiveData<Boolean> = _isRunning
    val isLibraryLoaded: LiveData<Boolean> = _isLibraryLoaded

    // Observed forever from init until onCleared removes it.
    private val vpnStateObserver = Observer<Boolean> { isVpnRunning ->
        _isRunning.value = isVpnRunning
        // The status text always mirrors the latest pushed state, so callers can show it without
        // checking isRunning themselves.
        status.value = if (isVpnRunning) "已连接" else "未连接"
        Log.i(TAG, "VPN状态更新: ${if (isVpnRunning) "已连接" else "未连接"}")
    }

    /**
     * If vpnStateLiveData already holds a value, observeForever delivers it at once, so the ready
     * text may be replaced immediately. The delayed check below then rewrites status once more
     * after about 500 ms.
     */
    init {
        // sing-box 核心始终可用
        _isLibraryLoaded.value = true
        status.value = "已就绪"
        Log.i(TAG, "sing-box 内核就绪")

        // 延迟初始化VPN状态检查，等待VPN状态管理器完全初始化
        GlobalScope.launch(Dispatchers.Main) {
            // After the delay, the running flag is re-read straight from VpnStateManager instead
            // of waiting for the next LiveData emission.
            kotlinx.coroutines.delay(500) // 等待500ms让VPN状态管理器初始化完成

            // 初始化VPN状态检查
            try {
                checkRunningStatus()
                // Comparing with true treats a null value the same as false, so status becomes
                // 未连接.
                if (_isRunning.value == true) {
                    status.value = "已连接"
                } else {
                    status.value = "未连接"
                }
            } catch (e: Exception) {
                // On any failure the screen falls back to the disconnected state, not to the
                // earlier ready text.
                Log.e(TAG, "延迟初始化VPN状态检查失败", e)
                _isRunning.value = false
                status.value = "未连接"
            }
        }

        // 观察VPN状态变化
        VpnStateManager.vpnStateLiveData.observeForever(vpnStateObserver)
    }

    /**
     * vpnStateLiveData outlives this ViewModel, so removing the forever-observer here stops
     * updates to a cleared instance and lets it be collected.
     */
    override fun onCleared() {
        VpnStateManager.vpnStateLiveData.removeObserver(vpnStateObserver)
    }

    /**
     * Copies the shared flag. On an exception it resets both the local and the shared flag to
     * false, so the two stay in agreement.
     */
    private fun checkRunningStatus() {
        try {
            _isRunning.value = VpnStateManager.isVpnRunning
        } catch (e: Exception) {
            Log.e(TAG, "检查VPN状态失败", e)
            _isRunning.value = false
            VpnStateManager.isVpnRunning = false
        }
    }

    /**
     * Returns null once VPN consent has been granted; otherwise it returns an Intent the caller
     * must launch to ask the user.
     */
    fun prepareVpnService(): Intent? {
        return VpnService.prepare(context)
    }

    /**
     * Returns null on success or a user-facing message on failure. Example: accel=true with no
     * currentNodeInfo makes buildConfig throw, and the catch returns 请选择可用的边缘加速服务.
     */
    override fun startTunnel(accel: Boolean, mesh: Boolean): String? {
        if (isLibraryLoaded.value != true) return "未加载WanFlow Core，无法启动服务"
        // A non-null prepare Intent means consent is still missing, so nothing is built or
        // started.
        if (prepareVpnService() != null) return "请先授权VPN服务"
        return try {
            // pending is assigned before the service is started so the service can find it. If
            // buildConfig throws, the assignment never runs and the previous value stays.
            SingBoxService.pending = buildConfig(accel = accel, mesh = mesh)
            LogUtils.writeLog(
                "启动工作空间连接（加速=$accel 组网=$mesh）",
                LogUtils.LogType.INFO,
            )
            VpnStateManager.phase =
                VpnStateManager.TunnelPhase.CONNECTING
            // Started as a foreground service so the start is allowed even from the background on
            // newer Android versions.
            ContextCompat.startForegroundService(
                context,
                Intent(context, SingBoxVpnService::class.java),
            )
            null
        } catch (e: Exception) {
            Log.e(TAG, "启动隧道失败", e)
            // The phase may already be CONNECTING when startForegroundService throws, so it is set
            // back to OFF to avoid a stuck connecting state.
            VpnStateManager.phase =
                VpnStateManager.TunnelPhase.OFF
            LogUtils.writeLog(
                "工作空间连接启动异常: ${e.message}",
                LogUtils.LogType.ERROR,
            )
            // Falls back to generic text when the exception has no message.
            e.message ?: "连接启动失败，请重试"
        }
    }

    /**
     * Builds the same config as startTunnel but sends RELOAD_VPN through a plain startService. It
     * checks no permission and changes no phase, and any failure returns fixed text instead of the
     * exception message.
     */
    override fun reloadTunnel(accel: Boolean, mesh: Boolean): String? {
        return try {
            SingBoxService.pending = buildConfig(accel = accel, mesh = mesh)
            context.startService(
                Intent(context, SingBoxVpnService::class.java)
                    .setAction("RELOAD_VPN"),
            )
            null
        } catch (e: Exception) {
            Log.e(TAG, "热重载失败", e)
            "配置更新失败，请断开后重新连接"
        }
    }

    /**
     * Part of GatewayConnector.Host; it simply runs the full stop sequence.
     */
    override fun stopTunnel() {
        stopService()
    }

    /**
     * Throws on each missing input, and the callers turn the exception into a message. Example:
     * accel=false, mesh=true gives subCfg=null and requires MeshRepository.prepared; with both
     * false, assemble gets two nulls and a blank result throws 配置生成失败.
     */
    private fun buildConfig(accel: Boolean, mesh: Boolean): PendingLaunch {
        val subCfg: String? = if (accel) {
            val node = GlobalVariables.currentNodeInfo
                ?: throw IllegalArgumentException("请选择可用的边缘加速服务")
            // A blank generated config counts as a failure, the same as a missing node.
            NativeSingBoxConfig.generate(context, node).takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("加速配置生成失败，请刷新后重试")
        } else {
            null
        }
        val meshSnapshot = if (mesh) {
            MeshRepository.prepared
                ?: throw IllegalArgumentException("企业网络准备失败，请重试")
        } else {
            null
        }
        // ifBlank with a throw rejects an empty or whitespace-only assembled config.
        val config = MeshConfig.assemble(acceleration = subCfg, p = meshSnapshot)
            .ifBlank {
                throw IllegalStateException("配置生成失败")
            }
        // searchDomains comes from the same snapshot, so it matches the mesh part of the config;
        // the snapshot is null when mesh is off.
        return PendingLaunch(
            config = config,
            searchDomains = MeshConfig.searchDomains(meshSnapshot),
        )
    }

    //停止 VPN 服务 强制关闭 VPN 服务
    fun stopService() {
        // Reports through status instead of stopping.
        if (isLibraryLoaded.value != true) {
            status.value = "未加载WanFlow Core，无法停止服务"
            return
        }
        // Stopping runs three steps: an immediate STOP_VPN Intent, a forced close after 100 ms on
        // the main thread, and a background poll.
        LogUtils.writeLog("停止工作空间连接", LogUtils.LogType.INFO)
        try {
            Log.i(TAG, "停止 sing-box VPN服务")

            // 发送停止服务的意图给 VPN 服务
            val stopIntent = Intent(context, SingBoxVpnService::class.java)
            // The service must handle the STOP_VPN action string; reloadTunnel uses RELOAD_VPN the
            // same way.
            stopIntent.action = "STOP_VPN"
            context.startService(stopIntent)

            Log.i(TAG, "已发送 STOP_VPN 停止指令")

            // 在短暂延迟后强制关闭VPN连接
            GlobalScope.launch(Dispatchers.Main) {
                // Runs after 100 ms whatever the service has done, so the UI shows 未连接 even if the
                // service has not yet answered.
                kotlinx.coroutines.delay(100)
                VpnStateManager.forceCloseVpn(context)
                VpnStateManager.isVpnRunning = false
                _isRunning.value = false
                status.value = "未连接"
            }

            // 使用协程来确保VPN服务完全停止
            GlobalScope.launch(Dispatchers.IO) { // 使用IO线程进行检查
                // Up to 3 rounds, each waiting 300 ms before it checks, so the poll lasts about
                // 900 ms at most. The first check at about 300 ms normally finds the flag already
                // cleared by the 100 ms coroutine and returns.
                var retryCount = 0
                val maxRetries = 3
                val checkInterval = 300L

                while (retryCount < maxRetries) {
                    retryCount++
                    Log.i(TAG, "第${retryCount} 次尝试确保VPN已关闭")
                    kotlinx.coroutines.delay(checkInterval)

                    // Ends the poll the first time the shared flag reads false.
                    if (!VpnStateManager.isVpnRunning) {
                        Log.i(TAG, "VPN服务已成功停止 (尝试 $retryCount/$maxRetries)")
                        VpnStateManager.isVpnRunning = false
                        return@launch
                    }

                    // 如果服务仍在运行，再次尝试停止
                    Log.w(TAG, "VPN服务仍在运行，尝试强制停止 (尝试 $retryCount/$maxRetries)")

                    // Resends STOP_VPN; exceptions from startService are swallowed so the
                    // remaining rounds still run.
                    try {
                        // 再次发送停止指令
                        val forceStopIntent = Intent(context, SingBoxVpnService::class.java)
                        forceStopIntent.action = "STOP_VPN"
                        context.startService(forceStopIntent)
                    } catch (e: Exception) {
                        // 忽略启动服务的异常，继续排查
                    }

                    // 重置VPN状态
                    VpnStateManager.resetVpnState(context)

                    // 最后一次尝试失败，报告问题
                    if (retryCount == maxRetries && VpnStateManager.isVpnRunning) {
                        // Only after the third round, with the flag still true. postValue is used
                        // because this coroutine runs on the IO dispatcher.
                        Log.e(TAG, "多次尝试后VPN服务仍无法停止，建议用户重启设备")
                        status.postValue("无法完全停止VPN，请尝试重启设备")
                    }
                }

                // Reached only when all three rounds ran without an early return; the shared flag
                // is forced to false anyway.
                VpnStateManager.isVpnRunning = false
            }

            Log.i(TAG, "VPN服务停止指令已发送")
        } catch (e: Exception) {
            // Reached when building or sending the stop Intent throws before the coroutines
            // launch. The shared flag is cleared, but _isRunning is left unchanged.
            Log.e(TAG, "停止VPN服务失败", e)
            status.value = "停止服务失败: ${e.message}"
            VpnStateManager.isVpnRunning = false
        }
    }

    // 检查VPN服务是否在运行
    private fun isVpnServiceRunning(): Boolean {
        return VpnStateManager.isVpnRunning
    }

    // 强制停止VPN服务 (用于紧急情况)
    private fun forceStopVpnService() {
        // 重置VPN状态
        VpnStateManager.resetVpnState(context)
    }

    // 获取当前下载速度（sing-box 状态，字节/秒）
    fun getDownloadBytes(): Long {
        // Returns 0 whenever the tunnel is not marked running.
        if (isRunning.value != true) return 0L
        // Returns 0 when there is no status object yet; otherwise it returns the downlink value
        // reported by sing-box.
        return getSingBoxStatus()?.downlink ?: 0L
    }

    // 获取当前上传速度（sing-box 状态，字节/秒）
    fun getUploadBytes(): Long {
        // Uses the same gate as getDownloadBytes: no traffic figure is shown unless the tunnel is
        // marked running.
        if (isRunning.value != true) return 0L
        return getSingBoxStatus()?.uplink ?: 0L
    }

    /**
     * 检查设备是否允许连接VPN
     * 设备未注册时也允许尝试连接
     * 只有当设备状态不活跃或设备数达到上限时，才阻止连接
     */
    fun checkAppDevice(callback: DeviceCheckCallback) {
        // Reports through DeviceCheckCallback on OkHttp's background thread, so implementations
        // must switch threads before they touch views or call setValue.
        Log.d(TAG, "开始检查设备连接情况")

        // 构建请求数据
        val json = JSONObject().apply {
            // Every identity field is read from GlobalVariables when the request is built, so a
            // login must have filled them in first.
            put("uuid", GlobalVariables.wf_uuid)
            put("token", GlobalVariables.wf_session)
            put("user_id", GlobalVariables.wf_uid)
            put("os", GlobalVariables.wf_os)
            put("name", GlobalVariables.wf_devicename)
        }

        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        // POST to the device-check endpoint under wf_api_offical, with wf_token sent as the
        // Authorization header.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}app/devices/check")
            .header("Authorization", GlobalVariables.wf_token)
            .post(requestBody)
            .build()

        Log.d(
            TAG,
            "设备检查请求URL: ${GlobalVariables.wf_api_offical}app/devices/check",
        )

        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "设备检查请求失败: ${e.message}")
                // Network-level failures only ever reach onError, never onSuccess(false).
                callback.onError("网络错误，无法获取设备信息，请检查网络后重试")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // string() consumes the body, so it is read once and kept for parsing.
                    val responseBody = response.body?.string()
                    // The HTTP code is only logged; a non-2xx body is still parsed by the rules
                    // below.
                    Log.d(TAG, "设备检查响应状态码: ${response.code}")

                    if (responseBody != null) {
                        // 验证响应结构
                        val rootJson = JSONObject(responseBody)

                        // 检查是否有错误字段
                        if (rootJson.has("error")) {
                            // An error field is only logged, and the decision still depends on
                            // message and data.
                            val errorMsg = rootJson.optString("error")
                            Log.e(TAG, "设备检查返回错误: $errorMsg")
                        }

                        // message is required. With data present, the device status decides;
                        // without data, only the not-found message together with cur_count allows
                        // connecting; every other shape reports an error.
                        if (rootJson.has("message")) {
                            val message = rootJson.optString("message", "")
                            // 检查是否有data字段
                            if (rootJson.has("data")) {
                                val data = rootJson.optJSONObject("data")
                                // cur_count is read from the root object, not from data; a missing
                                // value counts as 0.
                                val curCount = rootJson.optInt("cur_count", 0)

                                if (data != null) {
                                    // data字段包含设备信息
                                    val deviceStatus = data.optString("status", "")
                                    Log.d(
                                        TAG,
                                        "设备状态: $deviceStatus, 当前设备数: $curCount, 最大设备数: ${GlobalVariables.wf_user_max_count}",
                                    )

                                    // 根据后端返回的状态判断是否允许连接VPN
                                    if (deviceStatus == "active") {
                                        // A maximum of 0 disables the limit. Example: max 3 with
                                        // cur_count 3 gives 3 >= 3, so the device is refused; with
                                        // cur_count 2 it is allowed.
                                        if (GlobalVariables.wf_user_max_count != 0 && curCount >= GlobalVariables.wf_user_max_count) {
                                            Log.w(TAG, "设备检查未通过: 已达到最大设备数限制")
                                            callback.onSuccess(false, "当前使用设备已经超过最大限制，请在设备管理页面设置后重试")
                                        } else {
                                            Log.d(
                                                TAG,
                                                "设备检查通过: 设备活跃且未达到最大限制",
                                            )
                                            callback.onSuccess(true)
                                        }
                                    } else {
                                        Log.w(TAG, "设备检查未通过: 设备状态不活跃 - $deviceStatus")
                                        // Any status other than the exact string active, including
                                        // an empty or missing one, refuses the connection.
                                        callback.onSuccess(false, "当前设备已经被设置为离线，请重新登录")
                                    }
                                } else {
                                    Log.e(TAG, "设备检查失败: 响应中data字段为null或非object")
                                    callback.onError("设备信息获取失败，请重新登录账户")
                                }
                            } else if (message == "未查询到设备信息" && rootJson.has("cur_count")) {
                                // 特殊情况：设备未注册，但返回当前设备数，仍然允许尝试连接
                                Log.w(
                                    TAG,
                                    "设备未注册，但允许进行连接尝试",
                                )
                                // An unregistered device is allowed through with an empty message.
                                callback.onSuccess(true, "")
                            } else {
                                // 其他消息情况
                                Log.e(
                                    TAG,
                                    "设备检查失败: 响应缺少data字段，消息: $message",
                                )
                                callback.onError("设备信息获取失败，请重新登录账户")
                            }
                        } else {
                            Log.e(TAG, "设备检查失败: 响应缺少message字段")
                            callback.onError("设备信息获取失败，请重新登录账户")
                        }
                    } else {
                        Log.e(TAG, "设备检查失败: 响应体为空")
                        // Reached when the response carries no body at all.
                        callback.onError("设备信息获取失败，返回为空")
                    }
                } catch (e: Exception) {
                    // A non-JSON body makes the JSONObject constructor throw, and handling ends
                    // here with onError.
                    Log.e(TAG, "处理设备检查响应失败", e)
                    callback.onError("设备信息解析失败: ${e.message}")
                }
            }
        })
    }

    /**
     * 获取指定节点的详细信息
     * @param nodeId 节点ID
     * @param callback 回调函数，成功时返回NodeInfo对象，失败时返回错误信息
     */
    fun fetchNodeInfo(nodeId: String, callback: NodeInfoCallback) {
        // Unlike checkAppDevice, this method rejects non-2xx responses and any error field before
        // it parses. nodeId is appended directly to the path.
        Log.d(TAG, "开始获取节点详情: nodeId=$nodeId")

        // 构建API请求URL：wf_api_offical + "app/node/info/" + nodeId
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}app/node/info/$nodeId")
            .header("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        Log.d(TAG, "节点详情请求URL: ${GlobalVariables.wf_api_offical}app/node/info/$nodeId")

        // 创建OkHttpClient实例
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取节点详情请求失败: ${e.message}")
                callback.onError("网络错误，无法获取节点信息，请检查网络后重试")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is consumed before the status check, so it is read even on
                    // failures.
                    val responseBody = response.body?.string()
                    Log.d(TAG, "节点详情响应状态码: ${response.code}")

                    // A non-2xx response ends here and passes its HTTP code to the caller.
                    if (!response.isSuccessful) {
                        Log.e(TAG, "获取节点详情失败: HTTP ${response.code}")
                        callback.onError("获取节点信息失败，错误码: ${response.code}")
                        return
                    }

                    if (responseBody == null) {
                        Log.e(TAG, "获取节点详情失败: 响应体为空")
                        callback.onError("获取节点信息失败，返回为空")
                        return
                    }

                    // 解析JSON响应
                    val rootJson = JSONObject(responseBody)

                    // 检查是否有错误字段
                    if (rootJson.has("error")) {
                        // The server's error text goes to the caller unchanged, and nothing is
                        // written to GlobalVariables.
                        val error = rootJson.optString("error")
                        Log.e(TAG, "获取节点详情返回错误: $error")
                        callback.onError(error)
                        return
                    }

                    // 获取data字段
                    val data = rootJson.optJSONObject("data")
                    // optJSONObject returns null both when data is missing and when it is not an
                    // object.
                    if (data == null) {
                        Log.e(TAG, "获取节点详情失败: 缺少data字段")
                        callback.onError("节点信息格式错误")
                        return
                    }

                    // 使用NodeInfo的fromJson方法解析节点信息
                    val nodeInfo = NodeInfo.fromJson(data)

                    // 更新全局变量中的节点类型 (GlobalVariables.wf_selectServerType)
                    GlobalVariables.wf_selectServerType = nodeInfo.type

                    // 设置站点模式到GlobalVariables.wf_ProxyisSite
                    GlobalVariables.wf_ProxyisSite = nodeInfo.isSiteMode

                    // 设置应用匹配规则到GlobalVariables.wf_AppMatch
                    GlobalVariables.wf_AppMatch = nodeInfo.appMatch

                    // 设置所属SaaS ID到GlobalVariables.wf_selectSaaSID
                    GlobalVariables.wf_selectSaaSID = nodeInfo.saasId

                    // 保存当前节点信息到全局变量 GlobalVariables.currentNodeInfo
                    GlobalVariables.currentNodeInfo = nodeInfo

                    // By this point the parsed node and its type, site mode, app rules and SaaS id
                    // are stored in GlobalVariables, where buildConfig reads currentNodeInfo on
                    // the next accelerated start or reload.
                    Log.d(TAG, "节点信息解析成功: ${nodeInfo.name}, 类型: ${nodeInfo.type}, 站点模式: ${nodeInfo.isSiteMode}")
                    Log.d(TAG, "MainProxy: ${nodeInfo.mainProxyIp}:${nodeInfo.mainProxyPort}")
                    Log.d(TAG, "SubProxy: ${nodeInfo.server}:${nodeInfo.port}")

                    // Called on OkHttp's background thread after the globals have been written.
                    callback.onSuccess(nodeInfo)

                } catch (e: Exception) {
                    // Exceptions from JSON parsing or NodeInfo.fromJson end here and are reported
                    // through onError.
                    Log.e(TAG, "处理节点详情响应失败", e)
                    callback.onError("节点信息解析失败: ${e.message}")
                }
            }
        })
    }

    /**
     * 设备检查回调接口
     */
    interface DeviceCheckCallback {
        /**
         * 设备检查成功
         * @param isAllowed 是否允许连接
         * @param message 如果不允许连接，显示的消息
         */
        fun onSuccess(isAllowed: Boolean, message: String = "")

        /**
         * 设备检查失败
         * @param message 错误信息
         */
        fun onError(message: String)
    }

    /**
     * 节点信息回调接口
     */
    interface NodeInfoCallback {
        /**
         * 节点信息获取成功
         * @param nodeInfo 节点信息对象
         */
        fun onSuccess(nodeInfo: NodeInfo)

        /**
         * 节点信息获取失败
         * @param message 错误信息
         */
        fun onError(message: String)
    }

    /**
     * 从 sing-box VPN 服务获取流量状态
     * 直接使用 sing-box 的 StatusMessage 对象，不转换
     */
    fun getSingBoxStatus(): StatusMessage? {
        // isSingBoxCore always returns true, so execution always goes on to read the service
        // status.
        if (!isSingBoxCore()) {
            return null
        }

        return try {
            // Returns whatever the service last stored, which may be null; the traffic getters
            // turn null into 0.
            SingBoxVpnService.latestStatus
        } catch (e: Exception) {
            Log.w(TAG, "获取 Sing-box 状态失败: ${e.message}")
            null
        }
    }

    /**
     * 检查当前是否在使用 sing-box 核心
     */
    fun isSingBoxCore(): Boolean {
        // Fixed to true, so every caller takes the sing-box path.
        return true  // 始终使用 sing-box
    }
}
