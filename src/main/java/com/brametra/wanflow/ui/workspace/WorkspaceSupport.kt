/*
 * Builds the workspace's support, about and "learn more" bottom sheets, and opens web links and a
 * repair prompt. A sales contact profile is parsed from JSON into the shared `sales` value, which
 * `support` and `salesDetail` read when they build their views. `support` chooses one of three
 * entries from the user's role and whether `sales` has any content. Only the profile branch opens
 * `salesDetail`, which lays out identity, contact rows and an optional QR code. The QR code can be
 * saved to the gallery: `saveQRCode` downloads and writes it on a worker thread, then posts the
 * result message back to the main thread.
 */
package com.brametra.wanflow.ui.workspace

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.WebViewActivity
import com.brametra.wanflow.utils.VpnStateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONObject

object WorkspaceSupport {
    /**
     * Contact details shown on the support sheet; every field defaults to an empty string, and an
     * empty string means "not provided" throughout this object.
     */
    data class Sales(
        val nickname: String = "",
        val phone: String = "",
        val email: String = "",
        val qrcode: String = "",
        val avatar: String = ""
    ) {
        /**
         * The avatar is left out on purpose, so a profile with only an avatar counts as empty and
         * `support` shows the unconfigured entry instead of a tappable one.
         */
        val hasProfile: Boolean
            get() = nickname.isNotEmpty() || phone.isNotEmpty() || email.isNotEmpty() || qrcode.isNotEmpty()

        companion object {
            fun from(sales: JSONObject?): Sales {
                // A null `sales` object or a missing "profile" key yields an all-empty Sales,
                // whose hasProfile is false.
                val profile = sales?.optJSONObject("profile") ?: return Sales()
                // JSON nulls come back from optString as the text "null"
                fun optString(key: String): String {
                    // For example, {"nickname": null} gives "null" here and is mapped to "", while
                    // a missing key already gives "".
                    val value = profile.optString(key)
                    return if (value == "null") "" else value
                }
                return Sales(
                    optString("nickname"),
                    optString("profile_phone"),
                    optString("profile_email"),
                    optString("qrcode"),
                    optString("avatar")
                )
            }
        }
    }

    /**
     * Shared state read when a sheet is built, so a value assigned later does not change a sheet
     * that is already showing.
     */
    var sales: Sales = Sales()

    fun web(c: Context, title: String, url: String) {
        if (Uri.parse(url).scheme !in listOf("https", "http")) {
            MaterialAlertDialogBuilder(c)
                .setTitle(title)
                .setMessage("链接暂未配置，请联系组织管理员。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        c.startActivity(
            Intent(c, WebViewActivity::class.java)
                .putExtra("extra_url", url)
                .putExtra("extra_title", title)
        )
    }

    fun support(c: Context) {
        // Only the exact role string "admin" counts as the super-admin view; any other value,
        // including empty, gets the non-admin text and entry.
        val superAdmin = GlobalVariables.wf_roles == "admin"
        val sheet = WorkspaceSheet(c, "服务支持")
        val body = sheet.content

        body.addView(
            PageUi.text(
                c,
                if (superAdmin) "服务开通与网络使用问题，可联系为企业提供服务的支持人员。" else "服务开通、账号或网络使用问题，请联系组织管理员。",
                13f,
                muted = true
            ).apply { setLineSpacing(dp(c, 5).toFloat(), 1f) }
        )
        body.addView(PageUi.gap(c, 20))

        // Branch order matters: non-admins always get the plain admin entry, even when a sales
        // profile exists. Only admins see the sales contact.
        val entry = when {
            !superAdmin -> PageUi.entry(
                c,
                title = "请联系组织管理员",
                detail = "",
                res = R.drawable.workspace_company
            )

            // This is the only branch given a click handler, so the other two entries are passive.
            sales.hasProfile -> PageUi.entry(
                c,
                title = "服务支持",
                detail = sales.nickname.ifEmpty { "查看联系方式" },
                res = R.drawable.workspace_support
            ) {
                // The current sheet is dismissed before the detail sheet opens, so the two sheets
                // are never stacked.
                sheet.dialog.dismiss()
                salesDetail(c)
            }

            else -> PageUi.entry(
                c,
                title = "服务支持",
                detail = "暂未配置支持人员联系方式",
                res = R.drawable.workspace_support
            )
        }
        body.addView(PageUi.card(c, entry))
        sheet.show()
    }

    /**
     * Sections are added only for fields that are non-empty. An all-empty profile still gets the
     * identity row with fallback nickname and company text, plus the closing hint.
     */
    private fun salesDetail(context: Context) {
        val sheet = WorkspaceSheet(context, "服务支持")
        val body = sheet.content

        val identity = PageUi.row(context)
        identity.addView(
            detailImage(context, sales.avatar, size = 52, circular = true),
            LinearLayout.LayoutParams(dp(context, 52), dp(context, 52))
        )
        val copy = PageUi.column(context)
        copy.addView(
            PageUi.text(context, sales.nickname.ifEmpty { "服务支持" }, 17f, true).apply {
                setTextColor(WorkspaceUi.ink)
            }
        )
        copy.addView(
            PageUi.text(
                context,
                GlobalVariables.wf_company.ifEmpty { "企业服务支持" },
                12f,
                muted = true
            ).apply { setPadding(0, dp(context, 4), 0, 0) }
        )
        identity.addView(
            copy,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(context, 14)
            }
        )
        body.addView(identity)
        body.addView(PageUi.gap(context, 20))

        // The phone and email rows share one card. The divider is added only when both are
        // present, so a single row never gets a stray line.
        if (sales.phone.isNotEmpty() || sales.email.isNotEmpty()) {
            val channels = PageUi.column(context)
            if (sales.phone.isNotEmpty()) {
                channels.addView(
                    detailContact(
                        context,
                        R.drawable.workspace_phone,
                        "电话",
                        sales.phone,
                        "tel:${sales.phone.filter { it.isDigit() || it == '+' }}"
                    )
                )
            }
            if (sales.phone.isNotEmpty() && sales.email.isNotEmpty()) {
                channels.addView(PageUi.line(context))
            }
            if (sales.email.isNotEmpty()) {
                channels.addView(
                    detailContact(
                        context,
                        R.drawable.workspace_support,
                        "邮箱",
                        sales.email,
                        "mailto:${sales.email}"
                    )
                )
            }
            body.addView(PageUi.card(context, channels))
            body.addView(PageUi.gap(context, 20))
        }

        if (sales.qrcode.isNotEmpty()) {
            val qr = PageUi.column(context).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(context, 24), dp(context, 18), dp(context, 24), dp(context, 18))
                background = WorkspaceUi.surface(context, Color.WHITE, 16, WorkspaceUi.line)
            }
            qr.addView(
                detailImage(context, sales.qrcode, size = 180, circular = false),
                LinearLayout.LayoutParams(dp(context, 180), dp(context, 180))
            )
            qr.addView(PageUi.gap(context, 10))
            qr.addView(PageUi.text(context, "扫码添加联系人", 12f, muted = true))
            val status = PageUi.text(context, "", 12f, muted = true).apply {
                visibility = View.GONE
            }
            // The button is disabled and relabelled during the save, so repeated taps cannot start
            // several downloads. It is re-enabled in the callback on both success and failure.
            val save = WorkspaceUi.button(context, "保存二维码", primary = true).apply {
                setOnClickListener {
                    isEnabled = false
                    text = "正在保存…"
                    status.visibility = View.GONE
                    // The callback runs on the main thread via the handler in saveQRCode, so it
                    // can touch these views directly.
                    saveQRCode(context, sales.qrcode) { result ->
                        isEnabled = true
                        text = "保存二维码"
                        status.text = result
                        status.visibility = View.VISIBLE
                    }
                }
            }
            qr.addView(PageUi.gap(context, 16))
            qr.addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)))
            qr.addView(PageUi.gap(context, 10))
            qr.addView(status)
            body.addView(qr)
            body.addView(PageUi.gap(context, 20))
        }

        body.addView(
            PageUi.text(context, "长按电话或邮箱可复制", 11f, muted = true).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        sheet.show()
    }

    private fun dp(context: Context, value: Int) = WorkspaceUi.dp(context, value)

    /**
     * The background surface is created even when no image loads, so an empty url leaves a
     * placeholder box. A corner radius of size/2 (26 for the 52 dp avatar) turns the box into a
     * circle.
     */
    private fun detailImage(context: Context, url: String, size: Int, circular: Boolean): ImageView {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.background = WorkspaceUi.surface(
            context,
            WorkspaceUi.background,
            if (circular) size / 2 else 8
        )
        // Clips the loaded bitmap to the rounded background outline, so the QR code's square
        // corners follow the 8-radius shape.
        image.clipToOutline = true
        if (url.isNotEmpty()) {
            Glide.with(context).load(url).apply {
                // circleCrop is applied only for the avatar, matching the circular background.
                if (circular) circleCrop()
            }.into(image)
        }
        return image
    }

    /**
     * Builds one contact row. A tap opens intentUri with ACTION_VIEW, and a long press copies the
     * displayed value with the label as the clip description.
     */
    private fun detailContact(
        context: Context,
        icon: Int,
        label: String,
        value: String,
        intentUri: String
    ): View {
        val row = PageUi.row(context).apply {
            setPadding(dp(context, 16), dp(context, 15), dp(context, 16), dp(context, 15))
        }
        row.addView(PageUi.icon(context, icon, 22))
        row.addView(
            PageUi.text(context, label, 15f).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { leftMargin = dp(context, 12) }
            }
        )
        row.addView(PageUi.text(context, value, 14f, muted = true))
        row.isFocusable = true
        row.setOnClickListener {
            // When no app can handle the URI, startActivity throws; runCatching swallows it, so
            // the tap does nothing instead of crashing.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intentUri)))
            }
        }
        row.setOnLongClickListener {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText(label, value))
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            // Returning true marks the long press as consumed, so a normal click is not also
            // fired.
            true
        }
        return row
    }

    private fun saveQRCode(context: Context, url: String, done: (String) -> Unit) {
        // The handler is bound to the main looper, so each done callback below runs on the UI
        // thread, whichever thread posts it.
        val mainHandler = Handler(Looper.getMainLooper())
        // Glide's submit().get() blocks until the bitmap is ready, so the download and the
        // MediaStore write run on a separate thread, not the caller's.
        Thread {
            val image = runCatching {
                // The application context is used so the request is not tied to the lifetime of
                // the sheet's context while the thread runs.
                Glide.with(context.applicationContext).asBitmap().load(url).submit().get()
            }.getOrNull()
            // A failed or null download reports the download error and returns before anything is
            // inserted into MediaStore.
            if (image == null) {
                mainHandler.post { done("二维码下载失败，请稍后重试") }
                return@Thread
            }
            val saved = runCatching {
                val values = ContentValues().apply {
                    // The timestamp keeps each saved file name distinct, so repeated saves do not
                    // collide.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "wanflow_support_${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    // RELATIVE_PATH exists only from Android Q, so older versions rely on
                    // MediaStore's default location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES
                        )
                    }
                }
                val resolver = context.contentResolver
                // A null insert result and a null output stream both throw inside runCatching, so
                // either one is reported as a save failure, not a crash.
                val uri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: error("insert")
                resolver.openOutputStream(uri)!!.use { output ->
                    image.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
            }.isSuccess
            mainHandler.post { done(if (saved) "已保存到相册" else "保存失败，请稍后重试") }
        }.start()
    }

    fun about(c: Context) {
        val sheet = WorkspaceSheet(c, "关于万联云网关")
        val body = sheet.content

        body.addView(
            PageUi.row(c).apply {
                addView(
                    ImageView(c).apply {
                        setImageResource(R.drawable.workspace_logo)
                    },
                    LinearLayout.LayoutParams(WorkspaceUi.dp(c, 38), WorkspaceUi.dp(c, 38))
                )
                addView(
                    PageUi.column(c).apply {
                        addView(PageUi.text(c, "万联云网关", 19f, true))
                        addView(PageUi.gap(c, 4))
                        addView(
                            PageUi.text(c, "WANFLOW", 9f, muted = true).apply {
                                letterSpacing = 0.2f
                            }
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        leftMargin = WorkspaceUi.dp(c, 10)
                    }
                )
            }
        )
        body.addView(PageUi.gap(c, 20))
        body.addView(PageUi.text(c, "企业网络与边缘服务，随时接入。", 13f, muted = true))
        body.addView(PageUi.gap(c, 14))
        // If the package lookup throws or versionName is null, a dash is shown instead.
        val version = runCatching {
            c.packageManager.getPackageInfo(c.packageName, 0).versionName
        }.getOrNull() ?: "—"
        body.addView(PageUi.text(c, "版本 $version · Android", 12f))
        body.addView(PageUi.gap(c, 20))

        val links = PageUi.column(c)
        // The agreement and privacy entries go through web, so a missing or non-http link shows
        // the dialog instead of opening the WebView.
        links.addView(PageUi.entry(c, "用户协议", "", res = R.drawable.workspace_log) {
            web(c, "用户协议", GlobalVariables.tos_link)
        })
        links.addView(PageUi.line(c))
        links.addView(PageUi.entry(c, "隐私政策", "", res = R.drawable.ic_security) {
            web(c, "隐私政策", GlobalVariables.privacy_link)
        })
        body.addView(PageUi.card(c, links))
        sheet.show()
    }

    /**
     * The mesh flag picks the heading and description, and the rest of the sheet is the same for
     * both services.
     */
    fun learn(c: Context, mesh: Boolean) {
        val sheet = WorkspaceSheet(c, "了解服务")
        sheet.content.addView(PageUi.text(c, if (mesh) "万联云组网" else "边缘加速", 23f, true))
        sheet.content.addView(PageUi.gap(c, 16))
        sheet.content.addView(
            PageUi.text(
                c,
                if (mesh) "连接企业网络，访问企业内部资源。" else "接入企业内网中的边缘加速服务，按服务配置回源出口。",
                13f,
                muted = true
            )
        )
        sheet.content.addView(PageUi.gap(c, 20))
        sheet.content.addView(PageUi.line(c))
        sheet.content.addView(PageUi.gap(c, 20))
        sheet.content.addView(
            PageUi.text(
                c,
                "当前账号尚未开通，可联系组织管理员或服务支持了解开通方式。",
                12f,
                muted = true
            )
        )
        sheet.primary(
            WorkspaceUi.button(c, "联系服务支持").apply {
                // This sheet is dismissed before support opens its own sheet, so only one sheet is
                // shown at a time.
                setOnClickListener {
                    sheet.dialog.dismiss()
                    support(c)
                }
            }
        )
        sheet.show()
    }

    fun repair(c: Context) {
        MaterialAlertDialogBuilder(c)
            .setTitle("修复配置？")
            .setMessage("将移除本机隧道配置，下次连接时重新创建。")
            .setNegativeButton("取消", null)
            .setPositiveButton("修复") { _, _ ->
                if (!VpnStateManager.isConfigurationLocked) {
                    GlobalVariables.currentNodeInfo = null
                    GlobalVariables.wf_saas_rules = ""
                    Toast.makeText(c, "已清除配置缓存，下次连接时重新获取", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }
}
