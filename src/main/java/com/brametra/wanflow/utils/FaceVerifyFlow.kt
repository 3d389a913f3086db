/*
 * Gates a connection behind real-name verification. checkBeforeConnect runs proceed at once when
 * acceleration is not wanted or GlobalVariables.wf_face_verified is already set. Otherwise it
 * refreshes user info through FaceVerifyManager and, on the main looper, either proceeds or shows
 * a dialog. The dialog's confirm button fetches a QR url and opens FaceVerifyActivity under
 * REQ_FACE_VERIFY_SAAS. The host must route its activity result to handleActivityResult, which
 * refreshes user info again and asks the user to tap connect again instead of calling proceed.
 */
package com.brametra.wanflow.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.verify.FaceVerifyActivity
import com.brametra.wanflow.ui.workspace.GatewayConnector
import com.brametra.wanflow.ui.workspace.WorkspaceUi
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 边缘加速服务器连接前的实名认证门槛
 */
object FaceVerifyFlow {

    /**
     * handleActivityResult claims only results carrying this request code.
     */
    const val REQ_FACE_VERIFY_SAAS = 9903
    private val main = Handler(Looper.getMainLooper())
    private const val TAG = "FaceVerifyFlow"

    /**
     * Set while a refresh is in flight, so repeated taps start no second refresh or dialog. It is
     * cleared before the fragment check, so a detached fragment still unblocks later calls.
     */
    private var checking = false

    fun checkBeforeConnect(
        fragment: Fragment,
        accelWanted: Boolean, meshWanted: Boolean,
        proceed: () -> Unit,
    ) {
        if (!accelWanted || GlobalVariables.wf_face_verified) {
            proceed()
            return
        }

        // A call dropped here returns silently, and its proceed callback is never run.
        if (checking) return
        checking = true
        FaceVerifyManager.refreshUserInfo { verified ->
            main.post {
                checking = false
                // If the fragment was detached while waiting, neither proceed nor the dialog runs,
                // because requireContext would throw.
                if (!fragment.isAdded) return@post
                Log.d(TAG, "连接前实名检测 verified=$verified")
                if (verified) { 
                    proceed() 
                } else {
                    showDialog(fragment, meshWanted, proceed)
                }
            }
        }
    }

    private fun showDialog(fragment: Fragment, meshWanted: Boolean, proceed: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("实名认证")
            .setMessage("请先完成实名认证后再使用边缘加速服务")
            .setPositiveButton("去认证") { _, _ -> startVerify(fragment) }
            .setNegativeButton("取消", null)
        // The neutral button exists only when mesh is wanted. It runs the same proceed callback
        // passed to checkBeforeConnect.
        if (meshWanted) builder.setNeutralButton("仅连接组网") { _, _ -> proceed() }
        // Buttons exist only after show(), so colouring must follow it. getButton can return null
        // for a button that was never added, hence the safe call.
        val dialog = builder.show()
        // 统一设置按钮文字颜色为蓝色
        listOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL
        ).forEach { which -> 
            dialog.getButton(which)?.setTextColor(WorkspaceUi.blue) 
        }
    }

    private fun startVerify(fragment: Fragment) {
        FaceVerifyManager.generateQr { url, msg ->
            main.post {
                // A null context means the fragment was detached during the QR request, so the
                // result is dropped.
                val ctx = fragment.context ?: return@post
                if (!url.isNullOrEmpty()) {
                    FaceVerifyActivity.start(fragment, url, REQ_FACE_VERIFY_SAAS)
                } else {
                    // Falls back to a fixed message when the manager supplies none.
                    Toast.makeText(ctx, msg ?: "无法获取认证链接，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun handleActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_FACE_VERIFY_SAAS) return false
        Log.d(TAG, "认证页关闭，刷新 userinfo")
        // The application context is used because the toast appears only after the asynchronous
        // refresh.
        val appCtx = context.applicationContext
        FaceVerifyManager.refreshUserInfo { verified ->
            main.post {
                if (verified) {
                    // Only a successful refresh clears GatewayConnector's acceleration failure
                    // state.
                    GatewayConnector.clearAccelFailure()
                }
                Toast.makeText(
                    appCtx,
                    if (verified) "认证成功，请再次点击连接" else "认证未完成，请重试",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        // Returns true immediately to mark the result as consumed, before the refresh completes.
        return true
    }
}
