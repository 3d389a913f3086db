/*
 * Declares the byte counters, speed readings and start, stop and reset lifecycle that a traffic
 * monitor must provide.
 */
package com.brametra.wanflow.utils

/**
 * 流量监控接口
 * 统计值均为 (上传, 下载)：累计字节数与每秒字节数
 */
interface TrafficMonitor {
    fun getCurrentStats(): Pair<Long, Long>

    fun getCurrentSpeed(): Pair<Long, Long>

    fun reset()

    fun start()

    fun stop()

    fun isRunning(): Boolean
}
