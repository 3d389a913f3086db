/*
 * Keeps the app's VPN run state in process-wide atomics and mirrors it into LiveData for the UI.
 * It tracks three things: isRunning for whether the tunnel is up, starting for a connection
 * attempt in progress, and phase for the finer tunnel stage. A connect flow calls beginConnection
 * first, which fails while the tunnel is running or another attempt is starting. The flow then
 * either sets isVpnRunning or calls finishConnectionAttempt; both clear starting and republish
 * configurationLocked. Separately, checkSystemVpnStatus probes the OS for any VPN transport, while
 * forceCloseVpn and resetVpnState drive the internal state to stopped, the latter also making
 * reflective calls on system services.
 */
package com.brametra.wanflow.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean

/** VPN 运行状态管理器（单一真相源） */
object VpnStateManager {

    private const val TAG = "VpnStateManager"
    /**
     * Changed only through the isVpnRunning setter; checkSystemVpnStatus also returns it as its
     * fallback when it fails.
     */
    private val isRunning = AtomicBoolean(false)
    
    /** VPN 隧道阶段（用于 UI 显示细粒度状态） */
    enum class TunnelPhase {
        // Initial phase, and the one isVpnRunning = false falls back to unless the phase is
        // already DISCONNECTING.
        OFF,
        CONNECTING,      // 协商/建立中
        ON,              // 已连接
        DISCONNECTING    // 断开中
    }
    
    /**
     * True between a successful beginConnection and the next finishConnectionAttempt;
     * compareAndSet lets only one caller win.
     */
    private val starting = AtomicBoolean(false)

    /**
     * True while starting or running; it uses postValue, so it may be set from any thread and
     * reaches observers later on the main thread.
     */
    val configurationLocked = MutableLiveData(false)

    val tunnelPhase = MutableLiveData(TunnelPhase.OFF)
    
    /**
     * The volatile field is the synchronous truth; tunnelPhase lags because postValue dispatches
     * to the main thread, and rapid successive posts can merge so observers see only the latest.
     */
    @Volatile var phase: TunnelPhase = TunnelPhase.OFF
        set(value) { field = value; tunnelPhase.postValue(value) }

    /**
     * Read straight from the atomics, so it is current even before a posted LiveData value lands.
     */
    val isConfigurationLocked: Boolean
        get() = starting.get() || isRunning.get()

    /**
     * Example: with nothing running, two concurrent calls give true to one and false to the other;
     * once isRunning is true, every call returns false.
     */
    fun beginConnection(): Boolean {
        if (isRunning.get()) return false
        val started = starting.compareAndSet(false, true)
        if (started) configurationLocked.postValue(true)
        return started
    }

    fun finishConnectionAttempt() {
        starting.set(false)
        // Once starting is cleared, the lock stays on only if the tunnel is running.
        configurationLocked.postValue(isRunning.get())
    }

    private val _vpnStateLiveData = MutableLiveData<Boolean>()
    val vpnStateLiveData: LiveData<Boolean> = _vpnStateLiveData

    var isVpnRunning: Boolean
        get() = isRunning.get()
        set(running) {
            // Atomically get old value and set new value
            val previousState = isRunning.getAndSet(running)
            // Any state report ends a pending attempt, so after a successful connect the lock
            // tracks isRunning alone.
            finishConnectionAttempt()

            // 设置隧道阶段：运行中为 ON；否则保持/回退为 OFF 或 DISCONNECTING
            if (running) {
                phase = TunnelPhase.ON
            } else if (phase != TunnelPhase.DISCONNECTING) {
                phase = TunnelPhase.OFF
            }

            // Skip update and log only when already running
            if (previousState != running || !running) {
                // Reached on any change and on every false: true→true posts nothing, while
                // false→false posts false again, so repeated stops re-notify observers.
                _vpnStateLiveData.postValue(running)
                Log.i(TAG, "VPN状态变更: $running")
            }
        }

    
    /** 检查系统中是否真的有VPN在工作 */
    fun checkSystemVpnStatus(context: Context): Boolean {
        try {
            // 尝试通过NetworkCapabilities检查VPN
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networks = connectivityManager.allNetworks
                // Any network with a VPN transport counts, including a VPN owned by another app;
                // null capabilities for a vanished network count as no VPN.
                val hasActiveVpn = networks.any { network ->
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
                
                if (hasActiveVpn) {
                    Log.d(TAG, "系统中检测到活跃的VPN连接")
                    return true
                }
            } catch (e: Exception) {
                Log.w(TAG, "通过NetworkCapabilities检查VPN失败: ${e.message}")
                // 继续使用其他方式检查
            }
            
            // 尝试通过VpnManager检查
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // 使用反射来避免直接引用可能不存在的API
                    val vpnManager = context.getSystemService("vpn_management")
                    
                    if (vpnManager != null) {
                        try {
                            val getVpnConfigMethod = vpnManager.javaClass.getDeclaredMethod("getVpnConfig")
                            getVpnConfigMethod.isAccessible = true
                            val config = getVpnConfigMethod.invoke(vpnManager)
                            
                            if (config != null) {
                                Log.d(TAG, "通过VpnManager检测到VPN配置")
                                return true
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "获取VPN配置失败: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "VpnManager检查失败: ${e.message}")
                    // 继续使用VpnService.prepare检查
                }
            }
            
            // 防止SecurityException：只检查授权状态，不强制要求
            try {
                // The result is only logged and never decides the return value, so reaching the
                // end of the probes always yields false.
                val intent = android.net.VpnService.prepare(context)
                if (intent == null) {
                    // 这只表示我们有权限创建VPN，但可能有其他VPN正在运行
                    Log.d(TAG, "VPN授权已获取，可能存在VPN连接")
                }
            } catch (e: Exception) {
                // 捕获并记录异常，但不中断流程
                Log.w(TAG, "VpnService.prepare检查失败: ${e.message}")
            }
            
            // 如果上述方法都无法确认，视为未检测到VPN
            Log.d(TAG, "系统中未检测到活跃的VPN连接")
            return false
        } catch (e: Exception) {
            // Returns the internal flag instead of false when something escapes the inner catches.
            Log.e(TAG, "检查系统VPN状态出错", e)
            // 如果检测过程出错，返回当前内部状态
            return isRunning.get()
        }
    }
    
    /** 强制关闭VPN（将内部状态置为未运行） */
    fun forceCloseVpn(context: Context): Boolean {
        // Returns true unless setting isVpnRunning throws.
        try {
            // 将运行状态置为关闭
            isVpnRunning = false
            
            // The setter has already ended any connect attempt, set the phase and posted false.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "强制关闭VPN失败", e)
            return false
        }
    }
    
    /** 重置VPN状态（确保状态一致，防止残留状态） */
    fun resetVpnState(context: Context) {
        // isVpnRunning = false runs again at the end, so observers get false after all the probes
        // and whatever they did.
        try {
            // 先将内部状态置为关闭
            forceCloseVpn(context)
            
            // 尝试通过反射重置系统网络状态
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                
                // 尝试调用名称中含tether/vpn/network的无参非公开方法
                val methods = connectivityManager.javaClass.declaredMethods
                // Walks every declared method of the runtime ConnectivityManager class whose name
                // contains one of the three substrings, ignoring case; only zero-argument ones are
                // invoked, and each sits in its own try so one failure does not stop the loop.
                for (method in methods) {
                    if (method.name.contains("tether", ignoreCase = true) || 
                        method.name.contains("vpn", ignoreCase = true) ||
                        method.name.contains("network", ignoreCase = true)) {
                        
                        Log.d(TAG, "尝试通过反射调用方法: ${method.name}")
                        try {
                            method.isAccessible = true
                            if (method.parameterCount == 0) {
                                method.invoke(connectivityManager)
                            }
                        } catch (e: Exception) {
                            // 忽略异常，继续尝试其他方法
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "尝试通过反射重置网络状态失败: ${e.message}")
            }
            
            // 针对Android 10及以上，尝试使用VpnManager清理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val vpnManager = context.getSystemService("vpn_management")
                    
                    if (vpnManager != null) {
                        try {
                            // 尝试调用一些可能的重置方法
                            val methodNames = arrayOf("prepareVpn", "stopVpn", "reset", "resetVpn")
                            // Names are compared ignoring case; zero-argument matches are called
                            // bare, two-String matches get null and the package name, and other
                            // signatures are skipped.
                            for (methodName in methodNames) {
                                try {
                                    val vpnClass = vpnManager.javaClass
                                    val methods = vpnClass.declaredMethods
                                    
                                    for (method in methods) {
                                        if (method.name.equals(methodName, ignoreCase = true)) {
                                            Log.d(TAG, "尝试调用VpnManager方法: $methodName")
                                            method.isAccessible = true
                                            if (method.parameterCount == 0) {
                                                method.invoke(vpnManager)
                                            } else if (method.parameterCount == 2) {
                                                // 两个String参数时传入包名
                                                if (method.parameterTypes[0] == String::class.java && 
                                                    method.parameterTypes[1] == String::class.java) {
                                                    method.invoke(vpnManager, null, context.packageName)
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // 忽略异常，继续尝试其他方法
                                }
                            }
                            Log.i(TAG, "已尝试通过多种方法重置系统VPN状态")
                        } catch (e: Exception) {
                            Log.w(TAG, "重置系统VPN状态失败: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "获取VpnManager失败: ${e.message}")
                }
            }
            
            // 尝试通过VpnService.prepare清理
            try {
                // The returned intent is discarded.
                android.net.VpnService.prepare(context)
                Log.i(TAG, "通过VpnService.prepare尝试重置VPN状态")
            } catch (e: Exception) {
                Log.w(TAG, "通过VpnService.prepare重置失败: ${e.message}")
            }
            
            // 强制更新状态
            isVpnRunning = false
            
        } catch (e: Exception) {
            // A failure here skips the final update, but forceCloseVpn has already set the state
            // to stopped by then.
            Log.e(TAG, "重置VPN状态失败", e)
        }
    }
}
