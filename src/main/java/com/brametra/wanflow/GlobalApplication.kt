/*
 * Sets up process-wide state at startup and restores the saved login into GlobalVariables.
 * onCreate first publishes the instance through the companion. It then points the API root and the
 * four legal page links at the asset base and creates or reloads the persisted device id. Last it
 * records the OS and model and restores the saved login. Tokens, session, user and selection
 * strings come from KeychainManager. The login flag, the numeric limits and the face flag come
 * from the private "wanflow_prefs" SharedPreferences. The companion helpers read through
 * `application`, so they work only after onCreate has assigned it.
 */
package com.brametra.wanflow

import android.app.Application
import android.content.Context
import android.os.Build
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.utils.KeychainManager
import java.util.UUID
import org.json.JSONObject

class GlobalApplication : Application() {

    companion object {
        /**
         * Assigned at the start of onCreate. Because it is lateinit, any read before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: GlobalApplication
            private set

        private const val KEY_LOGGED_IN = "is_logged_in"

        /**
         * SaasFragment opens the same named file, and restoreLogin reads its numeric limits from
         * it.
         */
        private fun prefs() = application.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)

        /** Kept in "wanflow_prefs", so it survives a restart. */
        fun isLoggedIn(): Boolean = prefs().getBoolean(KEY_LOGGED_IN, false)

        fun setLoggedIn(loggedIn: Boolean) {
            // apply() writes in the background. LauncherActivity.next reads this flag to choose
            // between MainActivity and LoginActivity.
            prefs().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that the companion helpers and everything reached from
        // onCreate can already use it.
        application = this
        GlobalVariables.setAppContext(this)

        // The API base can be pointed elsewhere (e.g. a local server) by a system property.
        System.getProperty("wanflow.api.base")?.takeIf { it.isNotBlank() }?.let {
            // Adds a trailing slash when it is missing, so appending "api/" and the "legal/..."
            // paths never joins two segments without a separator.
            val base = if (it.endsWith("/")) it else "$it/"
            GlobalVariables.wf_api_asset = base
            GlobalVariables.wf_api_offical = base + "api/"
        }
        // Built after the optional override so the links follow it. Without the property they use
        // whatever default wf_api_asset already holds.
        GlobalVariables.tos_link = GlobalVariables.wf_api_asset + "legal/terms.html"
        GlobalVariables.privacy_link = GlobalVariables.wf_api_asset + "legal/privacy.html"
        GlobalVariables.announcement_link = GlobalVariables.wf_api_asset + "legal/announcement.html"
        GlobalVariables.support_link = GlobalVariables.wf_api_asset + "legal/support.html"

        // The device id is created once and then kept; logout rewrites it unchanged.
        GlobalVariables.wf_uuid = KeychainManager.getString(this, "wf_uuid").ifEmpty {
            // A random UUID is made and stored only when the keychain returns an empty string for
            // "wf_uuid".
            UUID.randomUUID().toString().also { KeychainManager.setString(this, "wf_uuid", it) }
        }
        GlobalVariables.wf_os = "Android ${Build.VERSION.RELEASE}"
        GlobalVariables.wf_devicename = Build.MODEL

        // Runs after the base URL and device id are set, so restored values sit alongside a
        // complete configuration.
        restoreLogin()
    }

    /** Reads back what LoginActivity and the selection screens saved. */
    private fun restoreLogin() {
        // Keys that were never stored come back as the given default. That is "" for most fields,
        // and wf_remote_dns passes its current value so the built-in value survives.
        fun k(key: String, def: String = "") = KeychainManager.getString(this, key, def)
        GlobalVariables.wf_token_type = k("wf_token_type")
        GlobalVariables.wf_token = k("wf_token")
        GlobalVariables.wf_session = k("wf_session")
        GlobalVariables.wf_session_expire = k("wf_session_expire")
        GlobalVariables.wf_uid = k("wf_uid")
        GlobalVariables.wf_nickname = k("wf_nickname")
        GlobalVariables.wf_email = k("wf_email")
        GlobalVariables.wf_company = k("wf_company")
        GlobalVariables.wf_phone = k("wf_phone")
        GlobalVariables.wf_roles = k("wf_roles")
        GlobalVariables.wf_selectServerID = k("wf_selectServerID")
        GlobalVariables.wf_selectServerType = k("wf_selectServerType")
        GlobalVariables.wf_selectServerSaasIds = k("wf_selectServerSaasIds")
        GlobalVariables.wf_selected_saas_id = k("wf_selected_saas_id")
        GlobalVariables.wf_selectRulePackageID = k("wf_selectRulePackageID")
        // Not stored itself but derived: true only when the restored server type is exactly
        // "site".
        GlobalVariables.wf_ProxyisSite = GlobalVariables.wf_selectServerType == "site"
        GlobalVariables.wf_remote_dns = k("wf_remote_dns", GlobalVariables.wf_remote_dns)
        // An empty stored string passes null to Sales.from, and a non-empty one is parsed as a
        // JSON object first.
        WorkspaceSupport.sales = WorkspaceSupport.Sales.from(k("wf_sales").takeIf { it.isNotEmpty() }?.let(::JSONObject))
        val p = prefs()
        // An account with nothing stored gets 0 for each limit and false for face verification.
        GlobalVariables.wf_saas_rule_only = p.getInt("wf_saas_rule_only", 0)
        GlobalVariables.wf_upload_limit = p.getInt("wf_upload_limit", 0)
        GlobalVariables.wf_download_limit = p.getInt("wf_download_limit", 0)
        GlobalVariables.wf_user_max_count = p.getInt("wf_user_max_count", 0)
        GlobalVariables.wf_face_verified = p.getBoolean("wf_face_verified", false)
    }
}
