/*
 * Wraps Color.parseColor as a function from a color string to an int.
 */
package com.brametra.wanflow.ui.saas

import android.graphics.Color

/**
 * SaaS 颜色解析器，将颜色字符串解析为颜色值
 */
internal object SaasColorParser : (String) -> Int {
    override fun invoke(hex: String): Int = Color.parseColor(hex)
}
