/*
 * Tracks the network the system picks for internet traffic and reports its interface name and
 * index to a libbox InterfaceUpdateListener. start records the active network, registers a
 * callback for an internet-capable request and pushes an initial update, and setListener and the
 * callbacks all funnel into checkDefaultInterfaceUpdate. That method does nothing until a listener
 * is set, resolves the interface on a background coroutine with retries, and clears it at once
 * when the network is lost. defaultNetwork is shared with LocalResolver for DNS lookups and with
 * the retry loop, which stops once it changes. stop only unregisters the callback, so
 * defaultNetwork and listener keep their values.
 */
package com.brametra.wanflow.singbox

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.brametra.wanflow.GlobalApplication
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 默认网络监控器
 * 监听网络变化并通知 libbox 核心
 */
object DefaultNetworkMonitor {

    private const val TAG = "DefaultNetworkMonitor"

    private val connectivityManager: ConnectivityManager by lazy {
        GlobalApplication.application.getSystemService(ConnectivityManager::class.java)
    }

    /**
     * Written from the callback thread and read without locking by the IO coroutine and by
     * LocalResolver.lookup, so each read must see the latest write.
     */
    @Volatile
    var defaultNetwork: Network? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var listener: InterfaceUpdateListener? = null

    /**
     * 启动网络监控
     */
    fun start() {
        Log.i(TAG, "启动网络监控")

        // 获取当前默认网络
        defaultNetwork = connectivityManager.activeNetwork

        // 构建网络请求
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // 注册回调. A request follows the one best network that satisfies it (the default, with
        // VPNs left out) and moves on to the next when that one is lost.
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "网络可用: $network")
                defaultNetwork = network
                checkDefaultInterfaceUpdate(network)
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "网络丢失: $network")
                // onLost can arrive for a network that onAvailable has already replaced; clearing
                // only on a match keeps that newer network tracked.
                if (defaultNetwork == network) {
                    defaultNetwork = null
                    checkDefaultInterfaceUpdate(null)
                }
            }
        }

        connectivityManager.requestNetwork(request, callback!!)

        // 初次更新
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    /**
     * 停止网络监控
     */
    fun stop() {
        Log.i(TAG, "停止网络监控")
        callback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            // Clearing the reference makes a second stop call do nothing.
            callback = null
        }
    }

    /**
     * 设置监听器
     */
    fun setListener(value: InterfaceUpdateListener?) {
        listener = value
        // Pushes the present state right away, so a listener set after start gets the current
        // interface, or a clear if no network is tracked.
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    /**
     * 检查并更新默认接口
     */
    private fun checkDefaultInterfaceUpdate(newNetwork: Network?) {
        Log.i(TAG, "checkDefaultInterfaceUpdate called with network: $newNetwork")
        
        // Captured once, so the background job reports to the listener present at call time even
        // if setListener replaces it later.
        val currentListener = listener
        if (currentListener == null) {
            Log.w(TAG, "No listener set, skipping interface update")
            return
        }

        if (newNetwork != null) {
            val linkProperties = connectivityManager.getLinkProperties(newNetwork)
            if (linkProperties == null) {
                Log.e(TAG, "Failed to get link properties for network: $newNetwork")
                return
            }
            
            val interfaceName = linkProperties.interfaceName
            if (interfaceName == null) {
                Log.e(TAG, "Interface name is null for network: $newNetwork")
                return
            }

            Log.i(TAG, "更新默认接口: $interfaceName")
            
            // 在协程中重试获取接口信息
            GlobalScope.launch(Dispatchers.IO) {
                // At most 10 attempts 100 ms apart, stopping at the first interface found or once
                // the network is no longer the tracked one. If no attempt finds it, the listener
                // is not updated.
                for (i in 0 until 10) {
                    if (defaultNetwork != newNetwork) break
                    try {
                        // A null result means no interface of that name is visible yet, so the
                        // loop sleeps and tries again instead of reporting.
                        val networkInterface = NetworkInterface.getByName(interfaceName)
                        if (networkInterface != null) {
                            val interfaceIndex = networkInterface.index
                            Log.i(TAG, "接口索引: $interfaceIndex")
                            currentListener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
                            break
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "获取网络接口失败，重试 $i", e)
                    }
                    Thread.sleep(100)
                }
            }
        } else {
            Log.i(TAG, "清除默认接口")
            // Runs on the caller's thread without any retry, passing an empty name and index -1.
            currentListener.updateDefaultInterface("", -1, false, false)
        }
    }
}
