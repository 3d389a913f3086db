/*
 * Stores and reads strings in one private preferences file. Writes use apply, so the in-memory
 * value changes at once while the disk write is queued asynchronously.
 */
package com.brametra.wanflow.utils

import android.content.Context

/**
 * 登录信息的本地存储：应用私有的 SharedPreferences，其他应用无法读取。
 */
object KeychainManager {
    private const val PREFS = "wanflow_keychain"

    fun setString(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** A key never written reads as def. */
    fun getString(context: Context, key: String, def: String = ""): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, def) ?: def
}
