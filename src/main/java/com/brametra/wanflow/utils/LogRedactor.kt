/*
 * Masks the values that follow token, authorization, password, secret, session or auth_key keys,
 * keeping the key and separator.
 */
package com.brametra.wanflow.utils

object LogRedactor {
    private val secrets = Regex(
        "(?i)([\"']?(?:[a-z_]*token|authorization|password|secret|session|auth_key)[\"']?\\s*[:=]\\s*)" +
            "(?:\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|(?:Bearer|Basic)\\s+[^,}\\s]+|[^,}\\s]+)",
    )

    fun redact(value: String): String =
        secrets.replace(value) { "${it.groupValues[1]}[已隐藏]" }
}
