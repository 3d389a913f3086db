/*
 * Wraps the sing-box core (libbox) for an Android Service. A one-time static setup fixes libbox's
 * paths, stderr redirect and memory limit, then each instance starts or stops a CommandServer that
 * runs the config held in memory in `pending`. start and stop move to the IO dispatcher and call
 * the synchronized startService/stopService, so on one instance the two never overlap, and a
 * non-null commandServer marks the running state. Running (1) or stopped (0) is published through
 * LiveData reached from the binder, and VpnStateManager and MeshRepository monitoring are switched
 * along with it. The core calls back through CommandServerHandler to reload from `pending` or to
 * stop the host service.
 */
package com.brametra.wanflow.singbox

import android.app.Service
import android.content.Context
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.VpnStateManager

import go.Seq

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Building an instance has file-system side effects, because init runs the static setup and copies
 * the geo files. Setup failures are logged and swallowed there, so construction itself does not
 * throw.
 */
class SingBoxService(
    private val service: Service,
    private val platformInterface: PlatformInterface
) : CommandServerHandler {
    
    companion object {
        private const val TAG = "SingBoxService"
        
        /**
         * Set only after setup, the stderr redirect and the memory limit have all succeeded, so a
         * failed attempt runs in full again on the next call.
         */
        private var initializeOnce = false
        
        // 用于传递配置的静态变量（不写入磁盘，仅内存）
        @Volatile
        var pending: PendingLaunch? = null
        
        // 初始化 SingBox
        fun initialize(context: Context) {
            if (initializeOnce) {
                Log.i(TAG, "SingBox 已经初始化，跳过")
                return
            }
            
            Log.i(TAG, "开始初始化 SingBox")
            
            // baseDir is internal storage. workingDir prefers the app's external files dir and
            // falls back to filesDir when getExternalFilesDir returns null. copyGeoAssets and
            // startService repeat this same fallback, so all three must resolve the same
            // directory.
            val baseDir = context.filesDir
            baseDir.mkdirs()
            Log.i(TAG, "baseDir: ${baseDir.path}")

            val workingDir = context.getExternalFilesDir(null) ?: context.filesDir
            workingDir.mkdirs()
            Log.i(TAG, "workingDir: ${workingDir.path}")

            val tempDir = context.cacheDir
            tempDir.mkdirs()
            Log.i(TAG, "tempDir: ${tempDir.path}")

            try {
                Log.i(TAG, "调用 Libbox.setup()")
                val setupOptions = SetupOptions().also {
                    it.basePath = baseDir.path
                    it.workingPath = workingDir.path
                    it.tempPath = tempDir.path
                }
                // A failure in any of these calls is logged and rethrown, and initializeOnce stays
                // false.
                Libbox.setup(setupOptions)
                Log.i(TAG, "Libbox.setup() 成功")
                
                // startService reads back this same path when startOrReloadService fails, so the
                // file name must match in both places.
                val stderrFile = File(workingDir, "singbox_stderr.log")
                Log.i(TAG, "重定向 stderr 到: ${stderrFile.path}")
                Libbox.redirectStderr(stderrFile.path)
                
                Log.i(TAG, "设置内存限制")
                Libbox.setMemoryLimit(true)
                
                initializeOnce = true
                LogUtils.writeLog("SingBox initialized successfully", LogUtils.LogType.INFO)
            } catch (e: Exception) {
                Log.e(TAG, "Libbox.setup() 失败", e)
                LogUtils.writeLog("Failed to initialize SingBox: ${e.message}", LogUtils.LogType.ERROR)
                e.printStackTrace()
                throw e
            }
        }
    }
    
    // 1 = 运行中，0 = 已停止
    private val status = MutableLiveData<Int>()
    /**
     * Coroutines start on the main dispatcher and switch to Dispatchers.IO for the blocking libbox
     * calls.
     */
    private val scope = MainScope()
    /**
     * Non-null only between a successful server creation and stopService. startService treats
     * non-null as already running and returns early.
     */
    private var commandServer: CommandServer? = null
    
    init {
        Log.i(TAG, "SingBoxService init 块执行")
        try {
            // The static guard makes setup run once per process. copyGeoAssets runs for every
            // instance but skips any file that already exists.
            initialize(service)
            copyGeoAssets()
        } catch (e: Exception) {
            Log.e(TAG, "SingBoxService 初始化失败", e)
            e.printStackTrace()
        }
    }

    private fun copyGeoAssets() {
        try {
            // Resolves the same working directory passed to libbox as workingPath, so the core
            // finds the geo files there.
            val workingDir = service.getExternalFilesDir(null) ?: service.filesDir
            
            val geoipFile = File(workingDir, "geoip.db")
            // Files are copied only when absent, so an existing file is never replaced by the
            // bundled asset. Each is written under a .tmp name and renamed once complete, so an
            // interrupted copy leaves no partial file. One try covers all four copies, so a
            // failure skips the files after it.
            if (!geoipFile.exists()) {
                Log.i(TAG, "复制 geoip.db 到: ${geoipFile.path}")
                service.assets.open("geoip.db").use { input ->
                    FileOutputStream("${geoipFile.path}.tmp").use { output ->
                        input.copyTo(output)
                    }
                }
                File("${geoipFile.path}.tmp").renameTo(geoipFile)
                Log.i(TAG, "geoip.db 复制成功")
            } else {
                Log.i(TAG, "geoip.db 已存在")
            }

            val geositeFile = File(workingDir, "geosite.db")
            if (!geositeFile.exists()) {
                Log.i(TAG, "复制 geosite.db 到: ${geositeFile.path}")
                service.assets.open("geosite.db").use { input ->
                    FileOutputStream("${geositeFile.path}.tmp").use { output ->
                        input.copyTo(output)
                    }
                }
                File("${geositeFile.path}.tmp").renameTo(geositeFile)
                Log.i(TAG, "geosite.db 复制成功")
            } else {
                Log.i(TAG, "geosite.db 已存在")
            }

            val geoipSrsFile = File(workingDir, "geoip-cn.srs")
            if (!geoipSrsFile.exists()) {
                Log.i(TAG, "复制 geoip-cn.srs 到: ${geoipSrsFile.path}")
                service.assets.open("geoip-cn.srs").use { input ->
                    FileOutputStream("${geoipSrsFile.path}.tmp").use { output ->
                        input.copyTo(output)
                    }
                }
                File("${geoipSrsFile.path}.tmp").renameTo(geoipSrsFile)
                Log.i(TAG, "geoip-cn.srs 复制成功")
            } else {
                Log.i(TAG, "geoip-cn.srs 已存在")
            }

            val geositeSrsFile = File(workingDir, "geosite-cn.srs")
            if (!geositeSrsFile.exists()) {
                Log.i(TAG, "复制 geosite-cn.srs 到: ${geositeSrsFile.path}")
                service.assets.open("geosite-cn.srs").use { input ->
                    FileOutputStream("${geositeSrsFile.path}.tmp").use { output ->
                        input.copyTo(output)
                    }
                }
                File("${geositeSrsFile.path}.tmp").renameTo(geositeSrsFile)
                Log.i(TAG, "geosite-cn.srs 复制成功")
            } else {
                Log.i(TAG, "geosite-cn.srs 已存在")
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制 geo 数据库失败", e)
        }
    }
    
    /**
     * Returns at once, and the start happens later on an IO thread. Callers learn the outcome only
     * from the status LiveData.
     */
    fun start() {
        Log.i(TAG, "start() 方法被调用")
        scope.launch {
            withContext(Dispatchers.IO) {
                startService()
            }
        }
    }
    
    fun stop() {
        scope.launch {
            withContext(Dispatchers.IO) {
                stopService()
            }
        }
    }

    fun stopBlocking() {
        stopService()
    }
    
    @Synchronized
    private fun startService() {
        Log.i(TAG, "startService() 开始")
        // A second start while a server exists logs a warning and changes nothing.
        if (commandServer != null) {
            Log.w(TAG, "服务已经在运行")
            LogUtils.writeLog("Service already running", LogUtils.LogType.WARNING)
            return
        }
        
        Log.i(TAG, "LocalDNSTransport 将通过 PlatformInterface 自动提供")
        
        // A monitor failure is only logged, and the start goes on without it.
        try {
            Log.i(TAG, "启动 DefaultNetworkMonitor")
            DefaultNetworkMonitor.start()
            Log.i(TAG, "DefaultNetworkMonitor 启动成功")
        } catch (e: Exception) {
            Log.e(TAG, "启动 DefaultNetworkMonitor 失败", e)
        }
        
        Log.i(TAG, "平台接口: $platformInterface")
        Log.i(TAG, "usePlatformAutoDetectInterfaceControl: ${platformInterface.usePlatformAutoDetectInterfaceControl()}")
        
        try {
            // 使用内存中的 pending 配置（不落盘）
            val config = pending?.config
            // Both a null `pending` and a blank config throw here. The outer catch then posts 0,
            // tears down and stops the host service.
            if (config.isNullOrBlank()) {
                Log.e(TAG, "内存配置为空，无法启动")
                LogUtils.writeLog("Pending config is empty", LogUtils.LogType.ERROR)
                throw IllegalStateException("连接配置为空")
            }
            Log.i(TAG, "配置内容长度: ${config.length}（内存启动，未落盘）")
            
            Log.i(TAG, "=== sing-box 完整配置开始 ===")
            Log.i(TAG, "=== sing-box 完整配置结束 ===")
            
            Log.i(TAG, "platformInterface 类型: ${platformInterface.javaClass.name}")
            
            Log.i(TAG, "创建并启动 CommandServer")
            // The server is assigned before the config is loaded. If loading fails, stopService
            // can still close it and release it.
            commandServer = Libbox.newCommandServer(this, platformInterface).also {
                it.start()
            }
            Log.i(TAG, "CommandServer 创建并启动成功")
            
            Log.i(TAG, "启动 sing-box 服务 startOrReloadService()")
            try {
                commandServer?.startOrReloadService(config, OverrideOptions())
                Log.i(TAG, "sing-box 服务启动成功")
            } catch (e: Exception) {
                Log.e(TAG, "startOrReloadService() 失败", e)
                
                try {
                    // Uses the same fallback directory as initialize, so it finds the file stderr
                    // was redirected to.
                    val workingDir = service.getExternalFilesDir(null) ?: service.filesDir
                    val stderrFile = File(workingDir, "singbox_stderr.log")
                    if (stderrFile.exists()) {
                        val stderrContent = stderrFile.readText()
                        Log.e(TAG, "stderr 内容: $stderrContent")
                    }
                } catch (e2: Exception) {
                    Log.e(TAG, "读取 stderr 失败", e2)
                }
                
                // Rethrown so that the outer catch runs the shared failure cleanup.
                throw e
            }
            
            // Set only after the config has loaded without an exception.
            VpnStateManager.isVpnRunning = true
            
            // Posted so that monitoring is started on the main thread rather than on this IO
            // thread.
            Handler(Looper.getMainLooper()).post {
                MeshRepository.monitorConnection(service.applicationContext)
            }
            
            status.postValue(1)
            LogUtils.writeLog("SingBox service started", LogUtils.LogType.INFO)
        } catch (e: Exception) {
            Log.e(TAG, "startService() 中出现异常", e)
            LogUtils.writeLog("Failed to start SingBox: ${e.message}", LogUtils.LogType.ERROR)
            e.printStackTrace()
            status.postValue(0)
            VpnStateManager.isVpnRunning = false
            // The lock is reentrant, so calling the synchronized stopService from inside
            // startService on the same thread does not deadlock. This closes the server created
            // above, if any.
            stopService()
            service.stopSelf()
        }
    }
    
    @Synchronized
    private fun stopService() {
        // This post runs asynchronously, so monitoring may stop after the server teardown below
        // has already finished.
        Handler(Looper.getMainLooper()).post {
            MeshRepository.stopMonitoring()
        }
        
        try {
            val server = commandServer
            if (server != null) {
                // Each step is wrapped separately, so a failing closeService does not prevent
                // close() and destroyRef from running.
                runCatching { server.closeService() }
                    .onFailure { Log.w(TAG, "closeService() 失败: ${it.message}") }
                
                runCatching { server.close() }
                    .onFailure { Log.w(TAG, "CommandServer.close() 失败: ${it.message}") }
                
                // 释放 Go 侧对象引用
                runCatching { Seq.destroyRef(server.refnum) }
            }
            
            // Cleared even when no server existed. Stopping an already-stopped instance still
            // stops the network monitor and posts 0.
            commandServer = null
            
            // If this throws, the outer catch only logs the error and status 0 is not posted, but
            // commandServer has already been cleared.
            DefaultNetworkMonitor.stop()
            
            status.postValue(0)
            LogUtils.writeLog("SingBox service stopped", LogUtils.LogType.INFO)
        } catch (e: Exception) {
            LogUtils.writeLog("Failed to stop SingBox: ${e.message}", LogUtils.LogType.ERROR)
        }
    }
    
    /**
     * Every bind returns a new binder object. All of them point to this instance and its single
     * status LiveData.
     */
    fun onBind(): IBinder = ServiceBinder()
    
    inner class ServiceBinder : Binder() {
        fun getService(): SingBoxService = this@SingBoxService
        fun getStatus(): MutableLiveData<Int> = status
    }
    
    /**
     * Not synchronized with start or stop. If commandServer is null the reload does nothing. A
     * null or blank config is skipped with a warning, and the running config stays in place.
     */
    override fun serviceReload() {
        LogUtils.writeLog("Service reload requested", LogUtils.LogType.INFO)
        scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val config = pending?.config
                    if (!config.isNullOrBlank()) {
                        commandServer?.startOrReloadService(config, OverrideOptions())
                    } else {
                        Log.w(TAG, "serviceReload：内存配置为空，跳过")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "serviceReload 失败", e)
                    LogUtils.writeLog("Service reload failed: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
        }
    }
    
    override fun serviceStop() {
        LogUtils.writeLog("Service stop requested", LogUtils.LogType.INFO)
        // Only asks the host service to stop. stopService is not called here.
        service.stopSelf()
    }
    
    /**
     * System proxy is not supported: the status is always null and enable requests are ignored.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus? = null
    
    override fun setSystemProxyEnabled(enabled: Boolean) {
    }
    
    override fun writeDebugMessage(message: String?) {
        // Null and empty core messages are dropped.
        if (!message.isNullOrEmpty()) {
            Log.d(TAG, "core: $message")
        }
    }
    
    /**
     * Before the first post the value is null, which maps to "stopped". postValue delivers
     * asynchronously, so right after a start or stop this may still report the previous state.
     */
    fun getServiceStatus(): String {
        return when (status.value) {
            1 -> "running"
            else -> "stopped"
        }
    }
}
