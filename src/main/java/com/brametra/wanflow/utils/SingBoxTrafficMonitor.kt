/*
 * Tracks the cumulative upload and download byte totals of a running sing-box core and turns them
 * into per-second speeds for the TrafficMonitor interface. start() marks the monitor running and
 * opens a CommandClient on a background retry thread. The client's handler stores each
 * StatusMessage in latestStatus, forwards it to the optional callback and passes connection events
 * to ConnectionAnalysis. getCurrentStats() reads totals from the latest status, and falls back to
 * the tun line of /proc/net/dev when the API yields zeros or fails. getCurrentSpeed() divides the
 * change in those totals by the elapsed time, reset() clears the counters and reconnects while
 * running, and stop() disconnects and releases the client.
 */
package com.brametra.wanflow.utils

import android.util.Log
import com.brametra.wanflow.ui.workspace.ConnectionAnalysis
import go.Seq
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.io.File

/**
 * Sing-box 流量监控器
 * 通过 Sing-box Command Client API 获取准确的流量统计
 *
 * 工作原理：
 * 1. 使用 Sing-box 的 CommandClient 连接到后台服务
 * 2. 设置 writeStatus 回调，接收流量统计信息
 * 3. 从 StatusMessage 中提取 uplinkTotal 和 downlinkTotal
 * 4. 如果 API 不可用，降级到系统网卡统计方法
 */
class SingBoxTrafficMonitor(
    private val statusUpdateCallback: ((StatusMessage) -> Unit)? = null
) : TrafficMonitor {

    companion object {
        private const val TAG = "SingBoxTrafficMonitor"
    }

    private var isRunning = false
    /**
     * Volatile because the retry thread compares its own client to this field by identity to learn
     * whether stop() or reset() has dropped or replaced it.
     */
    @Volatile
    private var commandClient: CommandClient? = null
    /**
     * Every failure path sets this to false; only reset() sets it back to true.
     */
    private var useSingBoxApi = true
    /**
     * Null until the first status after start() or reset(). While it is null, the API path reports
     * (0, 0) and writeStatus knows to seed the speed baseline.
     */
    private var latestStatus: StatusMessage? = null

    // 缓存的流量统计
    private var lastUploadBytes = 0L
    private var lastDownloadBytes = 0L
    /**
     * Zero means there is no baseline yet, so getCurrentSpeed records one instead of computing a
     * speed.
     */
    private var lastUpdateTime = 0L
    /**
     * Last computed speeds in bytes per second, returned unchanged when two calls land in the same
     * millisecond.
     */
    private var currentUploadSpeed = 0L
    private var currentDownloadSpeed = 0L

    // CommandClient 事件处理器
    private val clientHandler = object : CommandClientHandler {
        override fun connected() {
            Log.i(TAG, "📡 CommandClient 已连接")
        }

        override fun disconnected(message: String?) {
            Log.i(TAG, "📡 CommandClient 已断开: $message")
        }

        override fun writeLogs(messageList: LogIterator?) {
            // 不需要日志
        }

        // Null messages are ignored, so latestStatus keeps the last non-null status.
        override fun writeStatus(message: StatusMessage?) {
            if (message != null) {
                // The first status after start() or reset() sets the baseline, so the first
                // getCurrentSpeed() computes a real difference.
                if (latestStatus == null) {
                    lastUpdateTime = System.currentTimeMillis()
                    lastUploadBytes = message.uplinkTotal
                    lastDownloadBytes = message.downlinkTotal
                }
                latestStatus = message
                statusUpdateCallback?.invoke(message)
            }
        }

        // Events that arrive after stop() has cleared isRunning are dropped.
        override fun writeConnectionEvents(message: ConnectionEvents?) {
            if (isRunning && message != null) {
                ConnectionAnalysis.events(message)
            }
        }

        override fun writeGroups(message: OutboundGroupIterator?) {
            // 不需要分组信息
        }

        override fun clearLogs() {
            // 不需要清除日志
        }

        override fun initializeClashMode(modeList: StringIterator, currentMode: String) {
            // 不需要 Clash 模式
        }

        override fun updateClashMode(newMode: String) {
            // 不需要 Clash 模式
        }

        override fun setDefaultLogLevel(level: Int) {
            // 不需要设置日志级别
        }
    }

    /**
     * Returns cumulative (upload, download) bytes, not speeds.
     */
    override fun getCurrentStats(): Pair<Long, Long> {
        // 方式1：尝试通过 Sing-box Command Client API 获取
        if (useSingBoxApi) {
            try {
                val stats = getSingBoxTrafficStats()
                // A zero pair counts as "API unavailable"; before any status has arrived this
                // call alone falls back.
                if (stats.first > 0 || stats.second > 0) {
                    Log.i(TAG, "✅ [API方式] Sing-box API 获取流量 - 上传: ${formatBytes(stats.first)}, 下载: ${formatBytes(stats.second)}")
                    return stats
                }
                // 如果返回 0 值，降级到系统方法
                Log.w(TAG, "⚠️ Sing-box API 返回 0 值，降级到系统网卡方法")
                // Once a status has arrived, the fallback sticks. Later calls skip the API until
                // reset() sets useSingBoxApi back to true.
                if (latestStatus != null) useSingBoxApi = false
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Sing-box API 调用失败，降级到系统网卡方法: ${e.message}")
                // A thrown exception disables the API at once, even before any status has arrived.
                useSingBoxApi = false
            }
        }

        // 方式2：降级到系统网卡流量统计（通过 /proc/net/dev）
        val stats = getSystemTrafficStats()
        Log.i(TAG, "✅ [网卡方式] 系统 /proc/net/dev 获取流量 - 上传: ${formatBytes(stats.first)}, 下载: ${formatBytes(stats.second)}")
        return stats
    }

    /**
     * A stopped monitor always reports zero speed and does not touch the baseline.
     */
    override fun getCurrentSpeed(): Pair<Long, Long> {
        if (!isRunning) return Pair(0L, 0L)

        val currentTime = System.currentTimeMillis()
        val currentStats = getCurrentStats()
        val currentUpload = currentStats.first
        val currentDownload = currentStats.second

        // 如果是第一次调用，只记录当前值并返回缓存的速度
        if (lastUpdateTime <= 0) {
            // This runs when neither writeStatus nor an earlier call has set a baseline. It
            // returns the cached speeds, which are zero after reset().
            lastUploadBytes = currentUpload
            lastDownloadBytes = currentDownload
            lastUpdateTime = currentTime
            return Pair(currentUploadSpeed, currentDownloadSpeed)
        }

        // Elapsed time in fractional seconds. For example, 1,500 ms between calls with upload
        // rising from 3,000,000 to 4,500,000 gives 1,500,000 / 1.5 = 1,000,000 B/s.
        val timeDiff = (currentTime - lastUpdateTime) / 1000.0
        // If both calls fall in the same millisecond, timeDiff is 0, the old speeds are kept and
        // no division happens. The baseline below still moves.
        if (timeDiff > 0) {
            // Sing-box API 返回累计值，需要计算差异
            val uploadDiff = if (currentUpload >= lastUploadBytes) {
                // When the current total is below the baseline, the whole new total counts as this
                // interval's traffic. For example, baseline 10,000 and current 2,000 give a diff
                // of 2,000.
                currentUpload - lastUploadBytes
            } else {
                // 如果累计值减小，说明重置了，使用当前值作为速度
                currentUpload
            }

            val downloadDiff = if (currentDownload >= lastDownloadBytes) {
                currentDownload - lastDownloadBytes
            } else {
                currentDownload
            }

            currentUploadSpeed = (uploadDiff / timeDiff).toLong()
            currentDownloadSpeed = (downloadDiff / timeDiff).toLong()

            Log.d(TAG, "实时速度 - 上传: ${formatSpeed(currentUploadSpeed)}, 下载: ${formatSpeed(currentDownloadSpeed)}")
        }

        // The baseline advances on every running call, whichever source produced the totals.
        lastUploadBytes = currentUpload
        lastDownloadBytes = currentDownload
        lastUpdateTime = currentTime

        return Pair(currentUploadSpeed, currentDownloadSpeed)
    }

    override fun reset() {
        Log.i(TAG, "重置流量统计")
        lastUploadBytes = 0L
        lastDownloadBytes = 0L
        lastUpdateTime = 0L
        currentUploadSpeed = 0L
        currentDownloadSpeed = 0L
        useSingBoxApi = true // 重置 API 可用性
        // Clearing the status makes the next writeStatus re-seed the baseline, and makes the API
        // path return zeros until that status arrives.
        latestStatus = null

        if (isRunning) {
            // Reconnecting replaces commandClient, so a retry thread from the previous client sees
            // the change and exits.
            connectCommandClient()
        }
    }

    override fun start() {
        Log.i(TAG, "启动 Sing-box 流量监控")
        isRunning = true
        // Counters are not cleared here; only reset() does that.
        ConnectionAnalysis.begin()
        // 连接 CommandClient; the baseline comes with its first status (writeStatus).
        latestStatus = null
        connectCommandClient()
    }

    override fun stop() {
        Log.i(TAG, "停止 Sing-box 流量监控")
        isRunning = false
        ConnectionAnalysis.stop()
        // Dropping the client also ends any retry thread still waiting to connect it.
        disconnectCommandClient()
    }

    override fun isRunning(): Boolean = isRunning

    /**
     * 连接到 Sing-box 的 Command Client
     */
    private fun connectCommandClient() {
        try {
            // 先断开现有连接
            disconnectCommandClient()

            Log.i(TAG, "🔄 开始连接 Sing-box CommandClient...")

            val options = CommandClientOptions().apply {
                addCommand(1)  // 获取状态信息（包含流量）
                addCommand(4)  // 连接分析事件
                statusInterval = 1000000000L  // 1 秒更新一次（纳秒单位）
            }

            val client = CommandClient(clientHandler, options)
            // The field is set before the thread starts, so the thread's identity checks compare
            // against this client.
            commandClient = client

            // 重试连接（可能需要等待服务完全启动）
            Thread {
                // The thread waits 150 ms plus 50 ms per failure before each connect: 150, 200, up
                // to 600 ms, about 3.75 s over ten attempts before it gives up.
                var retryCount = 0
                val maxRetries = 10

                while (true) {
                    try {
                        if (retryCount >= maxRetries) {
                            Log.w(TAG, "❌ CommandClient 连接失败（重试${maxRetries}次后放弃），将使用系统网卡方法")
                            // Only this thread's client is given up, not a newer one from reset().
                            if (commandClient === client) {
                                useSingBoxApi = false
                                disconnectCommandClient()
                            }
                            return@Thread
                        }
                        Thread.sleep(150L + retryCount * 50L)  // 递增延迟
                    } catch (e: Exception) {
                        // An exception during the wait, such as an interrupted sleep, ends the
                        // thread and switches to /proc/net/dev.
                        Log.w(TAG, "❌ CommandClient 连接异常: ${e.message}，将使用系统网卡方法")
                        useSingBoxApi = false
                        return@Thread
                    }
                    // A client that stop() or reset() has dropped or replaced stops retrying.
                    if (commandClient !== client) return@Thread
                    try {
                        // A failed connect increments retryCount and goes back to the wait at the
                        // top of the loop.
                        client.connect()
                        // Dropped while connecting: nobody else would close this connection.
                        if (commandClient !== client) { client.disconnect(); return@Thread }
                        Log.i(TAG, "✅ CommandClient 连接成功！将使用 Sing-box API 获取流量")
                        return@Thread
                    } catch (e: Exception) {
                        retryCount++
                    }
                }
            }.start()

        } catch (e: Exception) {
            Log.w(TAG, "❌ 创建 CommandClient 失败: ${e.message}，将使用系统网卡方法")
            useSingBoxApi = false
        }
    }

    /**
     * 断开 Command Client
     */
    private fun disconnectCommandClient() {
        // Errors from disconnect are ignored. Seq.destroyRef releases the gomobile reference for
        // the client either way, so the object must not be reused after this.
        commandClient?.let { client ->
            try {
                client.disconnect()
            } catch (e: Throwable) {
                // 忽略断开时的错误
            }
            Seq.destroyRef(client.refnum)
        }
        commandClient = null
    }

    /**
     * 通过 Sing-box Command Client API 获取流量统计
     * 返回累计的上传和下载字节数
     */
    private fun getSingBoxTrafficStats(): Pair<Long, Long> {
        return try {
            // Copying the field into a local keeps the null check and both field reads on the same
            // message.
            val status = latestStatus
            if (status != null) {
                // 使用 StatusMessage 的 uplinkTotal 和 downlinkTotal 字段
                val uploadTotal = status.uplinkTotal
                val downloadTotal = status.downlinkTotal

                Log.d(TAG, "Sing-box API 流量 - 上传: ${formatBytes(uploadTotal)}, 下载: ${formatBytes(downloadTotal)} " +
                        "(trafficAvailable=${status.trafficAvailable})")

                Pair(uploadTotal, downloadTotal)
            } else {
                // 如果还没有收到状态更新，返回 0 值
                Log.d(TAG, "StatusMessage 尚未可用")
                // This return leaves the function directly with the same zero pair the expression
                // would yield.
                return Pair(0L, 0L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Sing-box API 调用异常: ${e.message}")
            Pair(0L, 0L)
        }
    }

    /**
     * 降级方案：从系统 /proc/net/dev 读取网卡流量统计
     * 用于监控 TUN 接口的流量
     */
    private fun getSystemTrafficStats(): Pair<Long, Long> {
        var tunUploadBytes = 0L
        var tunDownloadBytes = 0L

        try {
            // 读取 /proc/net/dev 获取网卡流量统计
            val procNetDev = File("/proc/net/dev")
            // When the file is missing or unreadable, both totals stay 0.
            if (procNetDev.exists()) {
                procNetDev.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        val trimmed = line.trim()
                        // 查找 TUN 接口
                        if (trimmed.startsWith("tun") && trimmed.contains(":")) {
                            // Takes the text after the first colon and splits it on whitespace,
                            // and only the first line starting with "tun" is used. For example,
                            // "tun0: 5000 40 0 0 0 0 0 0 3000 30 …" gives download 5000 and upload
                            // 3000.
                            val parts = trimmed.split(":")[1].trim().split("\\s+".toRegex())
                            // /proc/net/dev 格式：interface: rx_bytes rx_packets rx_errs rx_drop rx_fifo rx_frame rx_compressed rx_multicast tx_bytes tx_packets tx_errs tx_drop tx_fifo tx_colls tx_carrier tx_compressed
                            // index:              0         1         2       3       4       5         6             7         8         9        10       11      12      13       14      15
                            if (parts.size >= 9) {
                                // A field that does not parse becomes 0 instead of throwing.
                                tunDownloadBytes = parts[0].toLongOrNull() ?: 0L  // 第1列：rx_bytes (下载)
                                tunUploadBytes = parts[8].toLongOrNull() ?: 0L        // 第9列：tx_bytes (上传)
                                Log.d(TAG, "系统 TUN 接口流量 - 上传: ${formatBytes(tunUploadBytes)}, 下载: ${formatBytes(tunDownloadBytes)}")
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "获取系统网络流量统计失败: ${e.message}")
        }

        // The zero pair is still returned, and getCurrentSpeed treats it as real totals.
        if (tunUploadBytes == 0L && tunDownloadBytes == 0L) {
            Log.d(TAG, "无法获取 TUN 流量数据")
        }

        return Pair(tunUploadBytes, tunDownloadBytes)
    }

    /**
     * 格式化字节数为可读字符串
     */
    private fun formatBytes(bytes: Long): String {
        // Uses 1024-based units. For example, 1,572,864 bytes formats as "1.50 MB".
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.2f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * 格式化速度为可读字符串
     */
    private fun formatSpeed(bytesPerSecond: Long): String {
        // There is no GB/s tier, so large speeds stay in MB/s. For example, 3,145,728 formats as
        // "3.00 MB/s".
        return when {
            bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
            bytesPerSecond < 1024 * 1024 -> "%.2f KB/s".format(bytesPerSecond / 1024.0)
            else -> "%.2f MB/s".format(bytesPerSecond / (1024.0 * 1024))
        }
    }
}
