/*
 * Checks, normalizes and stores two DNS server settings, a remote one and a local one, and turns
 * them into JSON server objects tagged dns_remote and dns_local. Settings live under four keys in
 * the wanflow_prefs shared preferences. When stored text fails validation, resolveRemote and
 * resolveLocal fall back to defaults, so remote, localObject and local always build something
 * usable. The show sheet edits those keys, or in mesh mode a single address held by
 * MeshRepository. It saves only when the save button passes the same literal, https and localHttps
 * checks that drive the field outlines.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.graphics.ColorUtils

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException

import org.json.JSONObject

object WorkspaceDns {
    private const val PREFS = "wanflow_prefs"
    private const val DEFAULT_DOH = "https://1.1.1.1/dns-query"
    private const val DEFAULT_PATH = "/dns-query"
    private const val DEFAULT_REMOTE_HOST = "1.1.1.1"
    private const val DEFAULT_LOCAL = ""
    /**
     * These are the same four keys that show writes on save, so reset brings every setting back to
     * its read-time default.
     */
    private val KEYS = listOf(
        "workspace_dns_remote",
        "workspace_dns_udp",
        "workspace_dns_local",
        "workspace_dns_local_doh"
    )

    /**
     * Filled only by the resolvers: type is "udp" or "https", path matters only for https, and
     * port -1 means no port was given, so the JSON builders leave out server_port unless port is
     * positive.
     */
    data class Remote(
        val type: String,
        val server: String,
        val path: String,
        val port: Int
    )

    fun literal(value: String): Boolean {
        val host = value.trim()
        if (':' in host) return host.matches(Regex("")) &&
            runCatching { InetAddress.getByName(host) is Inet6Address }.getOrDefault(false)
        val parts = host.split(*charArrayOf())
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.all(Char::isDigit) && part.toIntOrNull() in 0..255
        }
    }

    fun unicast(value: String): Boolean {
        if (!literal(value)) return false
        val address = InetAddress.getByName(value)
        if (address.isAnyLocalAddress || address.isLoopbackAddress ||
            address.isMulticastAddress || address.isLinkLocalAddress
        ) return false
        // IPv4 addresses in 0.x.x.x or at/above 224.x.x.x are rejected
        return !(
            address is Inet4Address &&
                (address.address[0].toInt() and 255 == 0 || address.address[0].toInt() and 255 >= 224)
            )
    }

    /**
     * Any URI syntax error becomes false. The URL must use https, have a host accepted by hostOk,
     * have no user info and no fragment, and either omit the port (-1) or give one in 1..65535;
     * path and query are free.
     */
    fun https(value: String): Boolean = runCatching {
        val uri = URI(value.trim())
        uri.scheme == "https" &&
            !uri.host.isNullOrBlank() &&
            hostOk(uri.host) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            (uri.port == -1 || uri.port in 1..65535)
    }.getOrDefault(false)

    /**
     * URI.host keeps the brackets around IPv6 literals, so they are stripped first. A non-literal
     * host must be at most 253 characters and have at least two parts, each 1 to 63 ASCII letters,
     * digits or hyphens, with no hyphen at either end.
     */
    private fun hostOk(raw: String): Boolean {
        val host = raw.removePrefix("[").removeSuffix("]")
        if (literal(host)) return true
        val parts = host.split(*charArrayOf())
        return host.length <= 253 && parts.size >= 2 &&
            parts.all { part ->
                part.isNotEmpty() && part.length <= 63 &&
                    !part.startsWith("-") && !part.endsWith("-") &&
                    part.all { it.isLetterOrDigit() && it.code < 128 || it == '-' }
            }
    }

    @Throws(URISyntaxException::class)
    fun resolveRemote(value: String?, udp: Boolean): Remote {
        val requested = value?.trim().orEmpty()
        if (udp) return Remote("udp", if (literal(requested)) requested else DEFAULT_REMOTE_HOST, DEFAULT_PATH, -1)
        if (!https(requested)) return Remote("https", DEFAULT_REMOTE_HOST, DEFAULT_PATH, -1)
        val uri = URI(requested)
        // An empty path or a bare "/" gets DEFAULT_PATH, and the raw query is appended after it so
        // percent-encoding survives.
        val path = uri.rawPath?.takeIf { it.isNotBlank() && it != "/" } ?: DEFAULT_PATH
        val host = uri.host.removePrefix("[").removeSuffix("]")
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return Remote("https", host, "$path$query", uri.port)
    }

    @Throws(URISyntaxException::class)
    fun resolveLocal(value: String?, doh: Boolean = false): Remote {
        val requested = value?.trim().orEmpty()
        val literalValue = literal(requested)
        if (literalValue) return Remote(if (doh) "https" else "udp", requested, DEFAULT_PATH, -1)
        if (!doh || !localHttps(requested)) return Remote("udp", DEFAULT_LOCAL, DEFAULT_PATH, -1)
        val uri = URI(requested)
        val path = uri.rawPath?.takeIf { it.isNotBlank() && it != "/" } ?: DEFAULT_PATH
        val host = uri.host.removePrefix("[").removeSuffix("]")
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return Remote("https", host, "$path$query", uri.port)
    }

    /**
     * Stricter than https: the host, without brackets, must itself be a literal IP, so a URL with
     * a domain name is rejected.
     */
    fun localHttps(value: String): Boolean =
        https(value) && runCatching {
            literal(URI(value.trim()).host.removePrefix("[").removeSuffix("]"))
        }.getOrDefault(false)

    fun localValid(value: String, doh: Boolean): Boolean =
        if (doh) localHttps(value) else literal(value.trim())

    @Throws(URISyntaxException::class)
    fun remoteResolved(c: Context): Remote {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return resolveRemote(
            p.getString("workspace_dns_remote", DEFAULT_DOH),
            p.getBoolean("workspace_dns_udp", false)
        )
    }

    fun reset(c: Context) {
        val editor = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for (key in KEYS) {
            editor.remove(key)
        }
        // apply writes asynchronously, but reads through the same preferences object see the
        // removals at once.
        editor.apply()
    }

    @Throws(URISyntaxException::class)
    fun remote(c: Context, exit: String): JSONObject {
        val value = remoteResolved(c)
        return JSONObject()
            .put("type", value.type)
            .put("tag", "dns_remote")
            .put("server", value.server)
            .apply {
                if (value.type == "https") put("path", value.path)
                if (value.port > 0) put("server_port", value.port)
            }
            .put("detour", exit)
            .put("domain_resolver", "dns_local")
    }

    fun localDoh(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("workspace_dns_local_doh", false)

    @Throws(URISyntaxException::class)
    fun localResolved(c: Context): Remote {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return resolveLocal(
            p.getString("workspace_dns_local", DEFAULT_LOCAL),
            p.getBoolean("workspace_dns_local_doh", false)
        )
    }

    @Throws(URISyntaxException::class)
    fun local(c: Context): String = localResolved(c).server

    @Throws(URISyntaxException::class)
    fun localObject(c: Context): JSONObject {
        val value = localResolved(c)
        return JSONObject()
            .put("type", value.type)
            .put("tag", "dns_local")
            .put("server", value.server)
            .apply {
                if (value.type == "https") put("path", value.path)
                if (value.port > 0) put("server_port", value.port)
            }
    }

    fun dohInput(text: String): String {
        val value = text.trim()
        if (!literal(value)) return value
        val literal = if (':' in value) "[$value]" else value
        return "https://$literal/dns-query"
    }

    /**
     * The inverse of dohInput: an https URL whose host is a literal IP becomes that bare IP.
     * Anything else, including a URL with a domain host, is returned trimmed.
     */
    fun udpInput(text: String): String {
        val value = text.trim()
        val host = runCatching {
            URI(value).takeIf { it.scheme == "https" }?.host?.removePrefix("[")?.removeSuffix("]")
        }.getOrNull()
        return host?.takeIf(::literal) ?: value
    }

    fun show(c: Context, mesh: Boolean = false, onSaved: () -> Unit = {}) {
        // busy is read once when the sheet opens and disables the controls, but each save handler
        // checks GatewayConnector.locked again at click time.
        val busy = GatewayConnector.locked
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sheet = WorkspaceSheet(c, if (mesh) "" else "")
        sheet.content.isFocusableInTouchMode = true
        sheet.content.requestFocus()
        val button = WorkspaceUi.button(c, "")
        sheet.primary(button)

        // In mesh mode there is one address field, checked with unicast and saved through
        // MeshRepository. The early return keeps the two-section layout below from being built.
        if (mesh) {
            sheet.content.addView(PageUi.text(c, "仅使用企业网络出口时生效，查询将通过企业网络发出。", 13f, false, true).apply {
                setLineSpacing(dp(c, 5).toFloat(), 1f)
            })
            val dns = input(c, busy, MeshRepository.exitDns(c), "", 15f)
            sheet.content.addView(dns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 18) })
            sheet.content.addView(link(c, busy, "") {
                dns.setText("")
            })
            // The outline turns red only for non-empty invalid text, and the button needs both no
            // lock and a valid address.
            fun refresh() {
                outline(c, dns, valid(dns))
                button.isEnabled = !busy && valid(dns)
            }
            dns.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = refresh()
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
            refresh()
            button.setOnClickListener {
                if (!GatewayConnector.locked && valid(dns)) {
                    MeshRepository.setExitDns(c, dns.text.toString().trim())
                    onSaved()
                    sheet.dialog.dismiss()
                }
            }
            sheet.show()
            return
        }

        // udp and localDoh are captured by the segment callbacks, refresh and the save handler, so
        // a segment tap changes the mode that later checks and saving use.
        var udp = p.getBoolean("workspace_dns_udp", false)
        val saved = p.getString("workspace_dns_remote", DEFAULT_DOH) ?: DEFAULT_DOH
        // In DoH mode a stored bare IP is shown in its URL form.
        val remote = input(c, busy, if (udp) saved else dohInput(saved), "")

        var localDoh = p.getBoolean("workspace_dns_local_doh", false)
        val savedLocal = p.getString("workspace_dns_local", DEFAULT_LOCAL).orEmpty()
        val local = input(c, busy, if (localDoh) dohInput(savedLocal) else savedLocal, DEFAULT_LOCAL)
        val remoteNote = note(c, "")
        val localNote = note(c, "")

        // Recomputes hints, notes, outlines and the button state from the current modes and text.
        // It is called by the text watcher, both segment callbacks and the reset link.
        fun refresh() {
            remote.hint = if (udp) "" else DEFAULT_DOH
            remoteNote.text = if (udp) ""
            else "支持完整 HTTPS 地址，默认路径为 $DEFAULT_PATH。"
            local.hint = if (localDoh) "https://223.5.5.5/dns-query" else ""
            localNote.text = if (localDoh)
                "用于本地解析，请填写 https://IP 地址，不支持域名。"
            else ""
            outline(c, remote, remoteValid(remote, udp))
            outline(c, local, localValid(local, localDoh))
            button.isEnabled = !busy &&
                remoteValid(remote, udp) && localValid(local, localDoh)
        }

        sheet.content.addView(header(c, "", "ORIGIN"))
        val transport = PageUi.segments(c, listOf("", "UDP"), if (udp) 1 else 0) { index ->
            if (!busy) {
                udp = index == 1
                remote.setText(if (udp) udpInput(remote.text.toString()) else dohInput(remote.text.toString()))
                refresh()
            }
        }.apply { isEnabled = !busy }
        sheet.content.addView(
            transport,
            LinearLayout.LayoutParams(dp(c, 138), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 12) }
        )
        sheet.content.addView(remote, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 12) })
        sheet.content.addView(remoteNote)
        sheet.content.addView(
            PageUi.line(c),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)).apply { topMargin = dp(c, 24) }
        )
        sheet.content.addView(
            header(c, "", "LOCAL"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 24) }
        )
        // Here the order is reversed relative to the flag: index 0 means DoH, so the initial
        // selection is 0 when localDoh is true.
        val localTransport = PageUi.segments(c, listOf("", "UDP"), if (localDoh) 0 else 1) { index ->
            if (!busy) {
                localDoh = index == 0
                local.setText(if (localDoh) dohInput(local.text.toString()) else udpInput(local.text.toString()))
                refresh()
            }
        }.apply { isEnabled = !busy }
        sheet.content.addView(
            localTransport,
            LinearLayout.LayoutParams(dp(c, 138), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 12) }
        )
        sheet.content.addView(local, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(c, 12) })
        sheet.content.addView(localNote)
        // Clicking the remote segment's first child and the local segment's second child runs
        // their callbacks, which switch the modes back to DoH remote and UDP local before the
        // default text goes in. Nothing is saved until the button is pressed.
        sheet.content.addView(link(c, busy, "") {
            if (udp) (transport.getChildAt(0) as TextView).performClick()
            if (localDoh) (localTransport.getChildAt(1) as TextView).performClick()
            remote.setText(DEFAULT_DOH)
            local.setText(DEFAULT_LOCAL)
            refresh()
        })
        sheet.content.addView(
            PageUi.text(c, "修改将在下次连接时生效", 11f, false, true).apply {
                setPadding(0, dp(c, 24), 0, 0)
            }
        )

        // One watcher serves both fields because refresh always re-evaluates everything.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refresh()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        }
        remote.addTextChangedListener(watcher)
        local.addTextChangedListener(watcher)
        refresh()
        // In DoH mode the remote text goes through dohInput, so a bare IP is saved as a URL. All
        // four keys are written in one apply, keeping the modes and the values in step.
        button.setOnClickListener {
            if (!GatewayConnector.locked && remoteValid(remote, udp) && localValid(local, localDoh)) {
                val remoteValue = remote.text.toString().trim().let { if (udp) it else dohInput(it) }
                val localValue = local.text.toString().trim().let { if (localDoh) dohInput(it) else it }
                p.edit()
                    .putString("workspace_dns_remote", remoteValue)
                    .putBoolean("workspace_dns_udp", udp)
                    .putString("workspace_dns_local", localValue)
                    .putBoolean("workspace_dns_local_doh", localDoh)
                    .apply()
                onSaved()
                sheet.dialog.dismiss()
            }
        }
        sheet.show()
    }

    /**
     * The mesh field is stricter than the others: wildcard, loopback, multicast, link-local and
     * reserved IPv4 ranges fail.
     */
    private fun valid(text: AppCompatEditText): Boolean = unicast(text.text.toString().trim())

    /**
     * In DoH mode a bare literal is also accepted, because the save handler turns it into a URL
     * with dohInput.
     */
    private fun remoteValid(text: AppCompatEditText, udp: Boolean): Boolean {
        val value = text.text.toString().trim()
        return if (udp) literal(value) else https(value) || literal(value)
    }

    /**
     * Unlike remoteValid, a bare IP fails in DoH mode, since localHttps needs an https URL.
     */
    private fun localValid(text: AppCompatEditText, doh: Boolean): Boolean =
        if (doh) localHttps(text.text.toString()) else literal(text.text.toString().trim())

    private fun dp(context: Context, value: Int): Int = WorkspaceUi.dp(context, value)

    /**
     * Clears any focus listener the shared input may carry, and uses URI input without suggestions
     * so addresses are not autocorrected.
     */
    private fun input(
        c: Context,
        locked: Boolean,
        value: String,
        hint: String,
        size: Float = 14f
    ): AppCompatEditText =
        WorkspaceUi.input(c, value, hint).apply {
            typeface = android.graphics.Typeface.MONOSPACE
            textSize = size
            isEnabled = !locked
            onFocusChangeListener = null
            setPadding(dp(c, 15), dp(c, 15), dp(c, 15), dp(c, 15))
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_URI
        }

    /**
     * Empty text keeps the normal line colour, so a blank field is not flagged; invalid text gets
     * red at alpha 153 of 255.
     */
    private fun outline(c: Context, text: EditText, valid: Boolean) {
        text.background = WorkspaceUi.surface(
            c,
            WorkspaceUi.background,
            10,
            if (text.text.isEmpty() || valid) WorkspaceUi.line
            else ColorUtils.setAlphaComponent(WorkspaceUi.red, 153)
        )
    }

    private fun note(c: Context, value: String): TextView =
        PageUi.text(c, value, 11f, false, true).apply { setPadding(0, dp(c, 12), 0, 0) }

    /**
     * A locked link is dimmed to 45% and disabled, and the click handler checks the lock again
     * before running.
     */
    private fun link(c: Context, locked: Boolean, label: String, run: () -> Unit): TextView {
        val view = PageUi.text(c, label, 13f).apply {
            setTextColor(WorkspaceUi.blue)
            setPadding(0, dp(c, 24), 0, 0)
            isEnabled = !locked
            alpha = if (locked) 0.45f else 1f
            setOnClickListener { if (!locked) run() }
        }
        return view
    }

    /**
     * The title takes the remaining width through weight 1, which pushes the small tail label to
     * the end of the row.
     */
    private fun header(c: Context, title: String, tail: String): LinearLayout =
        PageUi.row(c).apply {
            addView(PageUi.text(c, title, 16f, true).apply { setTextColor(WorkspaceUi.ink) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(PageUi.text(c, tail, 9f, false, true))
        }
}
