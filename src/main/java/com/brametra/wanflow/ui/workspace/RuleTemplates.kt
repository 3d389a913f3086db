/*
 * Keeps one shared list of rule templates and its loading state and error. Callers are expected to
 * call startLoading, then loaded or failed, and reset clears all three. The chosen template is
 * stored in GlobalVariables, KeychainManager and the "wanflow_prefs" preferences. rowText and
 * showPicker read the same state, so a summary row and the picker sheet stay in step.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.res.ColorStateList
import android.widget.LinearLayout
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.VpnStateManager
import org.json.JSONArray

object RuleTemplates {
    data class Template(val id: String, val name: String, val contentFlow: String) {
        /**
         * A blank name falls back to a title built from the id, so every row has visible text.
         */
        val title get() = if (name.isBlank()) "回源规则 $id" else name
    }

    var templates: List<Template> = emptyList()
        private set
    var loading = false
        private set
    var error: String? = null
        private set

    fun parse(data: JSONArray): List<Template> {
        // optJSONObject returns null for entries that are not objects, and mapNotNull drops them.
        val rows = (0 until data.length()).mapNotNull(data::optJSONObject)
        // optString yields the literal "null" for JSON nulls
        return rows.map {
            // The filter that follows drops rows with a blank id, for example an entry with no
            // "id" key.
            Template(
                id = it.optString("id"),
                name = it.optString("name").takeIf { s -> s != "null" } ?: "",
                contentFlow = it.optString("content_flow").takeIf { s -> s != "null" } ?: "",
            )
        }.filter { it.id.isNotBlank() }
    }

    /**
     * An unknown or stale id falls back to the first entry. With ids ["a","b"] and "c" selected,
     * this returns "a"; an empty list returns null.
     */
    fun pick(list: List<Template>, selectedId: String): Template? =
        list.firstOrNull { it.id == selectedId } ?: list.firstOrNull()

    fun selected(): Template? = pick(templates, GlobalVariables.wf_selectRulePackageID)

    fun startLoading() { loading = true; error = null }

    fun failed(message: String) { loading = false; error = message }

    fun loaded(c: Context, list: List<Template>) {
        loading = false
        templates = list
        // An empty result sets an error, so rowText and the picker show the empty message and not
        // the default prompt.
        error = if (list.isEmpty()) "暂无可用的回源规则" else null
        // Applying the selection again stores the fallback template when the saved id no longer
        // exists.
        selected()?.let { apply(c, it) }
    }

    fun select(c: Context, id: String): Boolean {
        // Returns false when configuration is locked or the id is unknown, so the caller leaves
        // the sheet open.
        if (VpnStateManager.isConfigurationLocked) return false
        val t = templates.firstOrNull { it.id == id } ?: return false
        apply(c, t)
        return true
    }

    private fun apply(c: Context, t: Template) {
        GlobalVariables.wf_selectRulePackageID = t.id
        KeychainManager.setString(c, "wf_selectRulePackageID", t.id)
        c.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
            .edit().putString("selected_rule_name", t.name).apply()
        // The flow is only replaced when it is non-blank, so a template without one keeps the
        // previous global flow.
        if (t.contentFlow.isNotBlank()) GlobalVariables.wf_content_flow = t.contentFlow
    }

    /**
     * Order of precedence: selected title, then loading text, then failure text, then the default
     * prompt.
     */
    fun rowText(): String = selected()?.title
        ?: if (loading) "正在加载回源规则…" else if (error != null) "回源规则加载失败" else "选择回源规则"

    fun reset() {
        templates = emptyList()
        loading = false
        error = null
    }

    fun showPicker(c: Context, reload: () -> Unit, onChanged: () -> Unit) {
        // This lock value is read once and only sets the enabled state; each click checks the lock
        // again.
        val locked = GatewayConnector.locked
        val sheet = WorkspaceSheet(c, "选择回源规则")
        val content = sheet.content

        if (templates.isEmpty()) {
            content.addView(PageUi.card(c, PageUi.row(c).apply {
                setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16))
                addView(PageUi.text(c, when {
                    loading -> "正在加载回源规则…"
                    error != null -> error!!
                    else -> "暂无可用的回源规则"
                }, 13f, muted = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Retry is hidden while a load runs, and it closes the sheet before calling
                // reload.
                if (!loading) addView(PageUi.text(c, "重试", 13f).apply {
                    setTextColor(WorkspaceUi.blue); isFocusable = true
                    setOnClickListener { sheet.dialog.dismiss(); reload() }
                })
            }))
            content.addView(PageUi.gap(c, 12))
        }

        val cur = selected()?.id
        templates.forEach { t ->
            content.addView(PageUi.card(c, PageUi.row(c).apply {
                setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14))
                minimumHeight = dp(c, 56)
                addView(PageUi.text(c, t.title, 15f).apply { setTextColor(WorkspaceUi.body) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                if (t.id == cur) addView(PageUi.icon(c, R.drawable.workspace_check_circle, 20).apply {
                    imageTintList = ColorStateList.valueOf(WorkspaceUi.blue)
                })
                isFocusable = true; isEnabled = !locked
                setOnClickListener {
                    // The sheet closes and onChanged runs only when select accepts the id.
                    if (!GatewayConnector.locked && select(c, t.id)) { onChanged(); sheet.dialog.dismiss() }
                }
            }))
            content.addView(PageUi.gap(c, 12))
        }

        content.addView(PageUi.text(c, if (locked) "连接中可查看，断开后可修改" else "配置将在下次连接时生效",
            12f, muted = true))
        sheet.show()
    }

    private fun dp(c: Context, value: Int): Int = PageUi.dp(c, value)
}
