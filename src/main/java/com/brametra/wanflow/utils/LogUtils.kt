/*
 * Writes each entry to logcat and appends it, redacted, to a per-day file under
 * filesDir/wanflow_logs. The synchronized writeToFile creates the day's file and rotates it to a
 * timestamped name once it exceeds 1 MB. After creating a file, it calls cleanupOldLogFiles to
 * keep at most five prefix-matched files by modification time. readLogs and clearLogs select the
 * same prefix-matched files.
 */
package com.brametra.wanflow.utils

import android.util.Log
import com.brametra.wanflow.GlobalApplication
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WanFlow客户端日志工具类
 */
object LogUtils {
    private const val TAG = "WanFlow"
    private const val LOG_FILE_PREFIX = "wanflow_log_"
    private const val MAX_LOG_FILE_SIZE = 1024 * 1024 // 1MB
    private const val MAX_LOG_FILES = 5

    private val logDir: File
        get() = File(GlobalApplication.application.filesDir, "wanflow_logs")

    /**
     * 读取最近日志（已脱敏）
     */
    fun readLogs(): String = runCatching {
        // Reads the two most recently modified files, takes up to 1000 lines from each with newest
        // first, and caps the total at 1500. For example, this can give 1000 lines from the newer
        // file and 500 from the older one. Any exception yields an empty string.
        logDir.listFiles { file ->
            file.isFile && file.name.startsWith(LOG_FILE_PREFIX)
        }
            ?.sortedByDescending { it.lastModified() }
            ?.take(2)
            ?.flatMap { it.readLines().takeLast(1000).asReversed() }
            ?.take(1500)
            ?.joinToString("\n")
            ?.let(LogRedactor::redact)
            .orEmpty()
    }.getOrDefault("")

    fun clearLogs() {
        logDir.listFiles { file ->
            file.isFile && file.name.startsWith(LOG_FILE_PREFIX)
        }?.forEach(File::delete)
    }

    enum class LogType {
        INFO, WARNING, ERROR, DEBUG
    }

    fun writeLog(message: String, type: LogType) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val logEntry = "[$timestamp][${type.name}] $message"

        // Android控制台输出
        when (type) {
            LogType.INFO -> Log.i(TAG, message)
            LogType.WARNING -> Log.w(TAG, message)
            LogType.ERROR -> Log.e(TAG, message)
            LogType.DEBUG -> Log.d(TAG, message)
        }

        // 文件输出
        writeToFile(logEntry)
    }

    @Synchronized
    private fun writeToFile(logEntry: String) {
        try {
            // Keeps a local copy because the getter builds a new File on each access.
            val logDir = logDir
            if (!logDir.exists()) logDir.mkdirs()

            val dateStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            val logFile = File(logDir, "${LOG_FILE_PREFIX}${dateStr}.log")

            // Cleanup runs only when a file is created, meaning the first write of a day or a
            // rotation.
            if (!logFile.exists()) {
                logFile.createNewFile()
                cleanupOldLogFiles(logDir)
            }

            // The size check runs before appending, so a file can exceed 1 MB by one entry. The
            // old contents move to wanflow_log_<date>_<millis>.log, and logFile still points at
            // the plain name, which is recreated empty.
            if (logFile.length() > MAX_LOG_FILE_SIZE) {
                val newFile = File(
                    logDir,
                    "${LOG_FILE_PREFIX}${dateStr}_${System.currentTimeMillis()}.log"
                )
                logFile.renameTo(newFile)
                logFile.createNewFile()
                cleanupOldLogFiles(logDir)
            }

            // Opens the file in append mode and redacts each entry before it reaches disk.
            FileWriter(logFile, true).use { fileWriter ->
                PrintWriter(fileWriter).use { out ->
                    out.println(LogRedactor.redact(logEntry))
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, so writeLog never throws to its callers.
            Log.e(TAG, "写入日志文件失败: ${e.message}")
        }
    }

    private fun cleanupOldLogFiles(logDir: File) {
        try {
            val logFiles = logDir.listFiles { file ->
                file.isFile && file.name.startsWith(LOG_FILE_PREFIX)
            } ?: return

            if (logFiles.size > MAX_LOG_FILES) {
                // Sorts oldest first, so with seven files the loop deletes the two oldest.
                logFiles.sortBy { it.lastModified() }
                for (i in 0 until logFiles.size - MAX_LOG_FILES) {
                    logFiles[i].delete()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理旧日志文件失败: ${e.message}")
        }
    }
}
