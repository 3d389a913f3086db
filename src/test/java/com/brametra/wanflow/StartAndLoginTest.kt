/*
 * Robolectric tests drive the launcher, login and main activities against one ApiServer started
 * for the whole class. They check the consent dialog, form validation, the sign-in requests,
 * restoring a saved login, the login links, tab switching with back, and the handling of a
 * rejected token. Global state in GlobalVariables and in stored preferences carries across tests,
 * so several tests set what they rely on, such as the token or the consent flag, before acting.
 */
package com.brametra.wanflow

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import apiserver.ApiServer
import com.brametra.wanflow.ui.Flow
import com.brametra.wanflow.ui.home.HomeFragment
import com.brametra.wanflow.ui.saas.SaasFragment
import com.brametra.wanflow.ui.settings.SettingsFragment
import com.brametra.wanflow.ui.workspace.AnalysisFragment
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.PrivacyPolicyHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 4: app start, login, the login links, the tabs and the expired login, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    companion object {
        lateinit var api: ApiServer
        /**
         * The server is started once before any test and stopped after the last, so all tests in
         * the class share it.
         */
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    /**
     * setup runs the launcher through create, start and resume, so anything it does up to being
     * shown has already happened when this returns.
     */
    private fun launcher() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    @Test
    fun firstRunConsentLeadsToLogin() {
        val launcher = launcher()
        // On first run the launcher starts nothing until consent is given in its dialog.
        assertNull(shadowOf(launcher).nextStartedActivity)
        Flow.click(Flow.dialogView(), "已阅读并同意")
        Flow.next(launcher, LoginActivity::class.java)
        assertTrue(PrivacyPolicyHelper.isPrivacyPolicyAccepted(launcher))
    }

    @Test
    fun rejectingConsentLeavesTheApp() {
        val launcher = launcher()
        Flow.click(Flow.dialogView(), "不同意")
        // Refusing finishes the launcher without starting another screen or storing consent.
        assertTrue(launcher.isFinishing)
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertFalse(PrivacyPolicyHelper.isPrivacyPolicyAccepted(launcher))
    }

    @Test
    fun savedLoginIsRestoredAfterRestartAndOpensMain() {
        Flow.login("member@corp.example")
        val token = GlobalVariables.wf_token
        val uuid = GlobalVariables.wf_uuid
        // A restart: memory back to the defaults, the app started again over the same storage.
        GlobalVariables.wf_token = ""; GlobalVariables.wf_nickname = ""; GlobalVariables.wf_saas_rule_only = 0
        GlobalVariables.wf_uuid = ""; WorkspaceSupport.sales = WorkspaceSupport.Sales()
        (RuntimeEnvironment.getApplication() as GlobalApplication).onCreate()
        assertEquals(token, GlobalVariables.wf_token)
        assertEquals("陈顾问 400-000-0000", WorkspaceSupport.sales.let { "${it.nickname} ${it.phone}" })
        assertEquals(uuid, GlobalVariables.wf_uuid)
        assertEquals("李成员", GlobalVariables.wf_nickname)
        // The SaaS-only account's flag is what the config generator and settings read.
        assertEquals(1, GlobalVariables.wf_saas_rule_only)
        // Consent is written directly, with commit so the write is synchronous, so that the
        // launcher skips its consent dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy_prefs", 0).edit()
            .putBoolean("privacy_policy_accepted", true).commit()
        val launcher = launcher()
        // No dialog may be showing, because a restored login with consent goes straight to
        // MainActivity.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        Flow.next(launcher, MainActivity::class.java)
    }

    @Test
    fun loginChecksTheFormThenSignsIn() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = a.findViewById<TextView>(R.id.login_error)
        // Fills both fields, taps the button and returns the error text shown, so each check reads
        // the result of a single submit.
        fun submit(user: String, password: String): String {
            a.findViewById<EditText>(R.id.et_username).setText(user)
            a.findViewById<EditText>(R.id.et_password).setText(password)
            a.findViewById<View>(R.id.btn_login).performClick()
            return error.text.toString()
        }
        // The button starts enabled with the terms unticked.
        assertEquals("请先阅读并同意用户协议与隐私政策", submit("member@corp.example", "Passw0rd!"))
        a.findViewById<CompoundButton>(R.id.cb_agree_terms).isChecked = true
        // With the terms ticked, an empty account and then a three-character password each stop
        // the submit with its own message.
        assertEquals("请输入企业账号", submit("", "Passw0rd!"))
        assertEquals("请输入有效的登录密码", submit("member@corp.example", "abc"))
        submit("member@corp.example", "Passw0rd!")
        assertEquals(View.GONE, error.visibility)
        // The sign-in answer arrives later, so the test waits until an activity start is recorded
        // before checking that it is MainActivity.
        Flow.until("MainActivity") { shadowOf(a).peekNextStartedActivity() != null }
        Flow.next(a, MainActivity::class.java)
        // All three calls must have reached the server; containsAll checks that they are present,
        // not their order.
        assertTrue(api.requests().containsAll(listOf("POST user/login", "GET user/userinfo", "POST app/devices/update")))
        assertEquals("李成员", GlobalVariables.wf_nickname)
        assertEquals("云桥示例科技有限公司", GlobalVariables.wf_company)
        assertTrue(GlobalApplication.isLoggedIn())
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val a = Flow.submitLogin("admin@corp.example", "wrong-pass")
        // The failure appears as a dialog carrying the server's message, and no screen is started
        // and no login is kept.
        Flow.until("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && Flow.find(Flow.dialogView(), "账号或密码错误") != null }
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(GlobalApplication.isLoggedIn())
    }

    @Test
    fun leavingTheLoginScreenWhileItWaitsShowsNoDialog() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = Flow.submitLogin("admin@corp.example", "wrong-pass", screen)
        // Back: the screen finishes and is destroyed before the server's answer is handled.
        a.finish()
        screen.pause().stop().destroy()
        // The sleep gives the pending request time to answer. Idling the main looper then runs any
        // callback that was posted, and that callback must not open a dialog for the destroyed
        // screen.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun loginLinksOpenTermsPrivacyAndSupport() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val terms = a.findViewById<TextView>(R.id.tv_terms_content)
        val text = terms.text as Spanned
        for ((word, page) in listOf("用户协议" to "terms", "隐私政策" to "privacy")) {
            val at = text.indexOf(word)
            // Each linked word must carry exactly one ClickableSpan at its first character; single
            // throws if there are none or several.
            text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(terms)
            val web = shadowOf(a).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals(word, web.getStringExtra("extra_title"))
            assertEquals("${api.baseUrl()}legal/$page.html", web.getStringExtra("extra_url"))
        }
        // The contact link and the help link both open the support dialog, which is dismissed so
        // the next click starts with no dialog open.
        for (id in listOf(R.id.login_contact, R.id.login_help)) {
            a.findViewById<View>(id).performClick()
            assertNotNull(Flow.find(Flow.dialogView(), "服务支持"))
            Flow.dialog().dismiss()
        }
    }

    @Test
    fun fourTabsAndBackToTheSaasTab() {
        val main = Flow.login("admin@corp.example")
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Exactly one fragment may be visible at a time, and single throws otherwise, so this also
        // checks that switching hides the previous tab.
        fun shown() = main.supportFragmentManager.fragments.single { !it.isHidden }
        // After login, the SaaS tab is the one shown first.
        assertTrue(shown() is SaasFragment)
        listOf(
            R.id.navigation_home to HomeFragment::class.java,
            R.id.navigation_analysis to AnalysisFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java
        ).forEach { (id, type) ->
            nav.findViewById<View>(id).performClick()
            Flow.until("tab $id") { type.isInstance(shown()) }
        }
        // From another tab, back returns to the SaaS tab and keeps the activity; a second back on
        // the SaaS tab finishes it.
        main.onBackPressed()
        Flow.until("SaaS tab") { shown() is SaasFragment }
        assertEquals(R.id.navigation_saas, nav.selectedItemId)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiredLoginEndsOnTheLoginScreen() {
        // This first login only sets up a signed-in state, and its activity is then closed.
        Flow.login("admin@corp.example").finish()
        // The server no longer knows the saved token.
        GlobalVariables.wf_token = "Bearer expired"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Flow.until("expired dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && Flow.find(Flow.dialogView(), "登录已过期") != null }
        Flow.click(Flow.dialogView(), "重新登录")
        // The dialog's button leads to LoginActivity with the token emptied.
        val login = Flow.next(main, LoginActivity::class.java)
        assertFalse(GlobalApplication.isLoggedIn())
        assertEquals("", GlobalVariables.wf_token)
        // No support contact is left, in memory or for a restart.
        assertFalse(WorkspaceSupport.sales.hasProfile)
        assertEquals("", KeychainManager.getString(login, "wf_sales"))
        // The login screen stays: it no longer forwards to MainActivity.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }
}
