/*
 * Keeps the mesh list, selection and per-mesh settings for whichever account is signed in, and
 * turns them into the `MeshConfig.Params` the VPN uses. Settings live in a SharedPreferences file
 * named from a SHA-256 of uid:uuid, so each account reads its own values. `refresh` and `prepare`
 * run over OkHttp, and their callbacks are posted to the main looper. Each callback compares the
 * generation and token it captured with the current values and drops stale results. Observers
 * watch `changes`. `monitorConnection` polls every 30 seconds while the VPN runs and stops the
 * service when the mesh or exit becomes unusable.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.utils.VpnStateManager
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Keeps each account's mesh order, tailnet identity, and connection mode strictly partitioned. */
object MeshRepository {
    /**
     * Only a change signal: `notifyChange` increments it with `setValue`, which LiveData requires
     * to happen on the main thread, so each mutator runs there.
     */
    val changes = MutableLiveData(0)
    var meshes: List<JSONObject> = emptyList()
        private set
    var loaded = false
        private set
    var loading = false
        private set
    var error: String? = null
        private set
    var lastError: String? = null
        private set
    /**
     * Every setter that feeds a field of the params sets this to null, so the next `prepare`
     * builds them again.
     */
    var prepared: MeshConfig.Params? = null
        private set

    private var owner = ""
    private var tokenOwner = ""
    /**
     * Incremented by `reset`; pending network callbacks that captured an older value return
     * without touching state.
     */
    private var generation = 0
    private var preparing = false
    private var permissionRejected = false
    /**
     * Enrollment responses, including auth keys, keyed by order_id and kept only in memory;
     * `refresh` drops an entry once the server reports that mesh enrolled with an IP.
     */
    private val pendingKeys = mutableMapOf<Int, JSONObject>()
    private val client = OkHttpClient()
    private var monitor: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * The digest is hex-encoded two characters per byte, giving a 64-character suffix for the file
     * name.
     */
    private fun prefs(context: Context): SharedPreferences {
        val account = "${GlobalVariables.wf_uid}:${GlobalVariables.wf_uuid}"
        val key = MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
        return context.getSharedPreferences("mesh-$key", Context.MODE_PRIVATE)
    }
    private fun account(): String = "${GlobalVariables.wf_uid}:${GlobalVariables.wf_uuid}"
    /**
     * Falls back to the first mesh when no order is stored (-1) or the stored one has left the
     * list; returns null only when `meshes` is empty.
     */
    fun selected(c: Context): JSONObject? { val id = prefs(c).getInt("order", -1); return meshes.firstOrNull { it.optInt("order_id") == id } ?: meshes.firstOrNull() }
    fun exitDns(c: Context): String = prefs(c).getString("exit_dns", "223.5.5.5") ?: "223.5.5.5"
    fun setExitDns(c: Context, value: String) { prefs(c).edit().putString("exit_dns", value).apply(); prepared = null }
    fun acceptDns(c: Context): Boolean = prefs(c).getBoolean("accept_dns", true)
    fun setAcceptDns(c: Context, on: Boolean) { prefs(c).edit().putBoolean("accept_dns", on).apply(); prepared = null }
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", false)
    fun edgeEnabled(c: Context): Boolean = prefs(c).getBoolean("edge", true)
    /** The exit chosen for the selected mesh, or null when none is set. */
    fun exit(c: Context): String? { val id = selected(c)?.optInt("order_id") ?: return null; return exitFor(c, id) }
    /** The exit recorded for `order`. */
    fun exitFor(c: Context, order: Int): String? = prefs(c).getString("exit-$order", null)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("enabled", on).apply(); prepared = null; notifyChange()
    }
    fun setEdgeEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("edge", on).apply(); notifyChange()
    }
    /**
     * Switching mesh also clears `lastError` and the gateway's recorded mesh failure, so an error
     * from the old mesh does not stay visible.
     */
    fun select(c: Context, id: Int) { prefs(c).edit().putInt("order", id).apply(); prepared = null; lastError = null; GatewayConnector.clearMeshFailure(); notifyChange() }
    fun setExit(c: Context, ip: String?) {
        val mesh = selected(c) ?: return
        // Throws IllegalArgumentException unless `ip` is null or matches the `mesh_ip` of an
        // online exit node of the selected mesh; passing null clears the exit.
        require(ip == null || array(mesh, "exit_nodes").any { it.optString("mesh_ip") == ip && it.optBoolean("online") })
        // The key includes the order id, so each mesh keeps its own exit.
        prefs(c).edit().putString("exit-${mesh.optInt("order_id")}", ip).apply()
        // Choosing a route is an explicit request to use the mesh.
        if (ip != null) { setEnabled(c, true); setEdgeEnabled(c, false) }
        prepared = null; notifyChange()
    }

    /**
     * Stops polling and clears all in-memory state; the per-account preferences are left as they
     * are.
     */
    fun reset() { stopMonitoring(); permissionRejected = false; generation++; owner = ""; tokenOwner = ""; meshes = emptyList(); loaded = false; loading = false; preparing = false; pendingKeys.clear(); prepared = null; error = null; lastError = null; notifyChange() }

    private fun ensureAccount() {
        // `account()` always contains a colon, so the initial empty `owner` never matches and the
        // first call always resets; after that, a change of uid, uuid or token resets.
        if (owner != account() || tokenOwner != GlobalVariables.wf_token) { reset(); owner = account(); tokenOwner = GlobalVariables.wf_token }
    }
    private fun notifyChange() { changes.value = (changes.value ?: 0) + 1 }

    fun refresh(c: Context, done: ((String?) -> Unit)? = null) {
        ensureAccount()
        // A second call made while a request is in flight is not queued; its callback receives a
        // busy message at once.
        if (loading) { done?.invoke("正在刷新企业网络，请稍后重试"); return }
        val token = GlobalVariables.wf_token; val startGeneration = generation
        loading = true; error = null; notifyChange()
        request("${GlobalVariables.wf_api_offical}app/mesh?device_uuid=${URLEncoder.encode(GlobalVariables.wf_uuid, "UTF-8")}", null, token) { body, message ->
            if (startGeneration != generation || token != GlobalVariables.wf_token) return@request
            // A stale response has already returned above, so `loading` stays set until the
            // `reset` that `ensureAccount` runs on the next call.
            loading = false
            if (message != null || body?.optJSONArray("meshes") == null) error = message ?: "企业网络信息格式异常" else {
                meshes = array(body, "meshes"); loaded = true
                // An empty list also turns the mesh toggle off.
                if (meshes.isEmpty()) setEnabled(c, false)
                // org.json's `optString` yields "null" for a JSON null, so that text is treated
                // like a missing IP.
                meshes.filter { it.optBoolean("enrolled") && it.optString("mesh_ip").isNotBlank() && it.optString("mesh_ip") != "null" }.forEach { pendingKeys.remove(it.optInt("order_id")) }
            }
            notifyChange(); done?.invoke(error)
        }
    }

    fun prepare(c: Context, callback: (String?) -> Unit) {
        // Every exit from `prepare` goes through here, so `lastError` always reflects the latest
        // outcome.
        fun complete(value: String?) { lastError = value; notifyChange(); callback(value) }
        if (!enabled(c)) { prepared = null; complete(null); return }
        // The account check comes first: a new login drops a prepare left over from the old one.
        ensureAccount(); if (preparing) { complete("企业网络正在准备中"); return }
        preparing = true; val startGeneration = generation; val token = GlobalVariables.wf_token
        // `prepare` always refreshes first; if a refresh is already running, its busy message
        // comes back as `refreshError` and `prepare` fails with it.
        refresh(c) { refreshError ->
            if (startGeneration != generation || token != GlobalVariables.wf_token) return@refresh
            val mesh = selected(c)
            if (refreshError != null || mesh == null) { preparing = false; complete(refreshError ?: "你已不是任何组网的成员"); return@refresh }
            val identity = mesh.optInt("order_id")
            // Same hash as the preferences file name, so the state directory is partitioned per
            // account and then per order id.
            val hash = MessageDigest.getInstance("SHA-256").digest(account().toByteArray()).joinToString("") { "%02x".format(it) }
            val state = File(c.noBackupFilesDir, "mesh/$hash/$identity"); val enrollment = pendingKeys[identity]
            // Auth keys are only held in memory for this process.
            // An enrolled mesh is reused with a pending key, or with local state and an assigned mesh IP; otherwise it enrolls again.
            val reusable = mesh.optBoolean("enrolled") && (enrollment != null || (state.listFiles()?.isNotEmpty() == true && mesh.optString("mesh_ip").let { it.isNotBlank() && it != "null" }))

            // Runs either at once or after the enroll request, so it checks again that the
            // account, the selection and the toggle are unchanged.
            fun finish(enrollment: JSONObject?) { preparing = false
                if (startGeneration != generation || token != GlobalVariables.wf_token || selected(c)?.optInt("order_id") != identity || !enabled(c)) { complete("企业网络选择已变更，请重新连接"); return }
                val exit = exit(c)
                if (exit != null && array(mesh, "exit_nodes").none { it.optString("mesh_ip") == exit && it.optBoolean("online") }) { complete("所选组网出口不可用，请断开后重新配置"); return@finish }
                // The control URL and hostname prefer non-blank values from the enrollment;
                // otherwise the hostname falls back to the saved one, then to "wanflow-android-"
                // plus the first 8 characters of the uuid.
                state.mkdirs(); prepared = MeshConfig.Params(identity, enrollment?.optString("control_url")?.takeIf(String::isNotBlank) ?: mesh.optString("control_url"),
                    enrollment?.optString("auth_key"), enrollment?.optString("hostname")?.takeIf(String::isNotBlank) ?: prefs(c).getString("hostname-$identity", null) ?: "wanflow-android-${GlobalVariables.wf_uuid.take(8)}",
                    state.absolutePath, mesh.optString("magic_dns_suffix"), exit, strings(mesh, "routes"),
                    c.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getBoolean("workspace_bypass_lan", true),
                    exitDns(c), MeshDnsSettings.parse(mesh.optJSONObject("dns")).effective(acceptDns(c)))
                complete(null) }

            if (reusable) { finish(enrollment); return@refresh }
            // Old state for this identity is deleted before enrolling again; if deletion fails,
            // `prepare` stops instead of enrolling on top of it.
            if (state.exists() && !state.deleteRecursively()) { preparing = false; complete("无法清理旧的组网身份，请重试"); return@refresh }
            // A body is passed, so `request` sends a POST.
            request("${GlobalVariables.wf_api_offical}app/mesh/$identity/enroll",
                JSONObject().put("device_uuid", GlobalVariables.wf_uuid), token) { body, requestError ->
                if (startGeneration != generation || token != GlobalVariables.wf_token) return@request
                // The enrollment result is kept only for this process; the auth key is never written to preferences.
                if (requestError == null && body?.optString("auth_key")?.let { it.isNotBlank() && it != "null" } == true) {
                    // Only the hostname is persisted, so a later fallback can reuse it.
                    pendingKeys[identity] = body; prefs(c).edit().putString("hostname-$identity", body.optString("hostname")).apply(); finish(body)
                } else { preparing = false
                    // some failure reasons turn the mesh toggle off
                    if (requestError != null && MeshFailure.disablesToggle(body?.optString("reason"))) setEnabled(c, false)
                    // A 2xx response without a usable `auth_key` has no `requestError` and gets
                    // the incomplete-enrollment message.
                    complete(requestError ?: "企业网络入网信息不完整") }
            }
        }
    }

    /**
     * Removing the callback stops a tick that is queued; clearing `monitor` makes a refresh that
     * is already in flight ignore its result.
     */
    fun stopMonitoring() { monitor?.let { main.removeCallbacks(it) }; monitor = null }

    /**
     * Requires a prior successful `prepare`; the order id and exit are captured here and are not
     * re-read on later ticks.
     */
    fun monitorConnection(c: Context) {
        stopMonitoring()
        if (!enabled(c)) return
        val applicationContext = c.applicationContext
        val id = prepared?.orderId ?: return
        val exit = prepared?.exit
        val tick = object : Runnable { override fun run() {
            // Polling ends by itself once the VPN is no longer running.
            if (!VpnStateManager.isVpnRunning) { stopMonitoring(); return }
            if (loading) { main.postDelayed(this, 30_000); return }
            // The identity check drops the result if monitoring was stopped or restarted while the
            // refresh was in flight.
            refresh(applicationContext) { refreshError -> if (monitor !== this) return@refresh
                val current = meshes.firstOrNull { it.optInt("order_id") == id }
                // permissionRejected is set when the server answers 401 or 403
                val failure = when {
                    permissionRejected -> "企业网络授权已失效，请重新登录或联系管理员"
                    // A plain refresh error, such as a network failure, does not stop the tunnel;
                    // the next tick tries again.
                    refreshError != null -> null
                    current == null -> "企业网络服务已不可用，请刷新后重新选择"
                    !current.optBoolean("enrolled") -> "组网身份已失效，请重新连接完成入网"
                    exit != null && array(current, "exit_nodes").none { it.optString("mesh_ip") == exit && it.optBoolean("online") } -> "所选站点出口已离线，请重新选择出口"
                    else -> null
                }
                if (failure != null) {
                    error = failure; prepared = null; notifyChange(); stopMonitoring()
                    // Asks the VPN service to stop after `prepared` was cleared, so reconnecting
                    // requires a new `prepare`.
                    applicationContext.startService(Intent(applicationContext, SingBoxVpnService::class.java).setAction("STOP_VPN"))
                } else main.postDelayed(this, 30_000)
            }
        } }
        monitor = tick
        main.postDelayed(tick, 30_000)
    }

    /**
     * Sends a POST with a JSON body when `body` is given, otherwise a GET; the token is sent as
     * the Authorization header as it is.
     */
    private fun request(url: String, body: JSONObject?, token: String, callback: (JSONObject?, String?) -> Unit) {
        client.newCall(Request.Builder().url(url).header("Authorization", token).apply {
            body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) }
        }.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post { callback(null, "网络异常，请稍后重试") } }
            override fun onResponse(call: Call, response: Response) { response.use {
                // A missing or non-JSON body gives `json` = null, not an exception.
                val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                // Only non-2xx responses produce a message, so a 2xx with an unreadable body
                // reaches the callback as (null, null) and callers check the fields themselves.
                val message = if (it.isSuccessful) null else MeshFailure.message(json?.optString("reason"), json?.optString("message"))
                main.post {
                    // only an authorization failure flips monitoring; validation or server errors keep a live tunnel in place
                    if (token == GlobalVariables.wf_token) permissionRejected = it.code == 401 || it.code == 403
                    callback(json, message)
                }
            } }
        })
    }

    /**
     * A missing key gives an empty list; entries that are not objects are skipped.
     */
    fun array(json: JSONObject, key: String): List<JSONObject> { val array = json.optJSONArray(key) ?: JSONArray(); return List(array.length()) { array.optJSONObject(it) }.filterNotNull() }
    fun strings(json: JSONObject, key: String): List<String> { val array = json.optJSONArray(key) ?: JSONArray(); return List(array.length()) { array.optString(it) }.filter(String::isNotBlank) }
    /**
     * For a name "A · B" with no `service_name` set, the result is "B"; without the separator, the
     * whole name is returned.
     */
    fun name(mesh: JSONObject): String = mesh.optString("service_name").takeUnless { it.isBlank() || it == "null" } ?: mesh.optString("name").substringAfter(" · ")
    /**
     * Returns "A" for "A · B", and an empty string when the separator is absent.
     */
    fun organization(mesh: JSONObject): String = mesh.optString("organization_name").takeUnless { it.isBlank() || it == "null" } ?: mesh.optString("name").substringBefore(" · ", "")
}
