/*
 * Each public call sets isLoading, then runs send on the IO dispatcher inside runCatching. Back on
 * the main thread it publishes the outcome. operationResult carries either a success message or
 * the exception, including Expired for a 401. deviceList changes only on success. send builds the
 * request with the raw token as the Authorization header and returns the parsed JSON. Transport
 * errors, 401, other non-2xx codes, unreadable bodies and a "status" of "error" or "failed" each
 * become exceptions. A successful logout reloads the list, so it publishes two operationResult
 * values in a row.
 */
package com.brametra.wanflow.ui.device

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.workspace.WorkspaceHttp
import com.brametra.wanflow.utils.TokenExpiredHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import java.io.IOException

/**
 * 登录设备管理：列出账号的登录设备（app/devices），退出其他设备（app/devices/logout）。
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    /** A 401 from the API; the screen hands it to TokenExpiredHandler. */
    class Expired(message: String) : IOException(message)

    /**
     * Starts false; each call sets it true and clears it once its result is in.
     */
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * No initial value, so observers receive nothing until the first successful load.
     */
    private val _deviceList = MutableLiveData<List<Device>>()
    val deviceList: LiveData<List<Device>> = _deviceList

    /**
     * Holds a Result so the screen can tell a message from a failure, and detect Expired to hand
     * it to TokenExpiredHandler.
     */
    private val _operationResult = MutableLiveData<Result<String>>()
    val operationResult: LiveData<Result<String>> = _operationResult

    fun getDeviceList() {
        _isLoading.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A missing or non-array "data" field counts as a failure, even when the
                    // status check passed.
                    val data = send("app/devices", null).optJSONArray("data")
                        ?: throw IOException("请求失败，请重新登录或稍后重试")
                    (0 until data.length()).mapNotNull(data::optJSONObject).map { o ->
                        fun s(key: String) = if (o.isNull(key)) null else o.optString(key)
                        // Array entries that are not objects are skipped. For each field, a
                        // missing key or JSON null gives null via isNull, except uuid, which falls
                        // back to "".
                        Device(o.optString("uuid"), s("os"), s("name"), s("ip"), s("status"))
                    }
                }
            }
            // The list is set before the result is published, so an observer reacting to
            // operationResult already sees the new list.
            result.onSuccess { _deviceList.value = it }
            _isLoading.value = false
            // map keeps a failure unchanged and replaces a success value with the message.
            _operationResult.value = result.map { "获取设备列表成功" }
        }
    }

    fun deviceLogout(device: Device) {
        _isLoading.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Device fields that are null are sent as empty strings. user_id is always the
                    // signed-in account's id.
                    send("app/devices/logout", FormBody.Builder()
                        .add("uuid", device.uuid)
                        .add("user_id", GlobalVariables.wf_uid)
                        .add("os", device.os.orEmpty())
                        .add("name", device.name.orEmpty())
                        .build())
                }
            }
            _isLoading.value = false
            _operationResult.value = result.map { "已退出该设备" }
            // The list is reloaded only after a successful logout.
            if (result.isSuccess) getDeviceList()
        }
    }

    /** GET when form is null, otherwise POST; runs on a worker thread. */
    private fun send(path: String, form: FormBody?): JSONObject {
        // With no form the builder keeps its default GET; a form turns it into a POST.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}$path")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .apply { if (form != null) post(form) }
            .build()
        val response = try {
            WorkspaceHttp.client.newCall(request).execute()
        } catch (e: IOException) {
            // Network errors are rethrown with WorkspaceHttp's message for this path; no status
            // code exists at this point.
            throw IOException(WorkspaceHttp.failure(path, null, e))
        }
        // use closes the response on every path, including the throws inside.
        return response.use {
            // Checked before isSuccessful so that a 401 surfaces as Expired rather than as a plain
            // IOException.
            if (TokenExpiredHandler.isUnauthorized(it.code)) throw Expired(WorkspaceHttp.statusReason(it.code))
            if (!it.isSuccessful) throw IOException(WorkspaceHttp.failure(path, it.code))
            // An empty or malformed body yields null, which the next check turns into the generic
            // failure message.
            val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
            // For example {"status":"failed","msg":""} fails with the fallback text, because a
            // blank msg is ignored. A body without "status" passes as success.
            if (json == null || json.optString("status") in setOf("error", "failed")) {
                throw IOException(json?.optString("msg")?.takeIf(String::isNotBlank) ?: "请求失败，请重新登录或稍后重试")
            }
            json
        }
    }
}
