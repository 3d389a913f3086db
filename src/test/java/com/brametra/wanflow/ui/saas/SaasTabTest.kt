/*
 * Exercises the SaaS tab's connect flow end to end under Robolectric. Each test logs in through
 * Flow and waits until the server, mesh and rule data have loaded. It then clicks the real views
 * while the in-process ApiServer answers the app's calls and records them, so tests can assert
 * their order. No system starts the VPN service here, so tunnelUp and deliver take each service
 * intent the app queued and run it through a ServiceController. The server's seed data and the
 * process-wide singletons are reset before every test, and any tunnel service is destroyed after
 * it.
 */
package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import apiserver.ApiServer
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.singbox.VpnHost
import com.brametra.wanflow.ui.Flow
import com.brametra.wanflow.ui.verify.FaceVerifyActivity
import com.brametra.wanflow.ui.workspace.GatewayConnector
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.RuleTemplates
import com.brametra.wanflow.ui.workspace.WorkspaceOnboarding
import com.brametra.wanflow.ui.workspace.WorkspaceUi
import com.brametra.wanflow.utils.FaceVerifyManager
import com.brametra.wanflow.utils.VpnStateManager
import com.bumptech.glide.request.target.DrawableImageViewTarget
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Issue 5: the SaaS tab's jobs, against the API stand-in and the libbox stand-in. */
@RunWith(RobolectricTestRunner::class)
class SaasTabTest {
    /**
     * The server starts once per class, and its port is kept so each test can restart it on the
     * address the app already points at.
     */
    companion object {
        lateinit var api: ApiServer
        private var port = 0

        @BeforeClass @JvmStatic fun startApi() {
            api = Flow.api()
            port = URI(api.baseUrl()).port
        }

        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    private lateinit var main: MainActivity
    /**
     * Only tests that bring the tunnel up set this; stopTunnel destroys the service and clears the
     * field, so the next test starts with no service.
     */
    private var service: ServiceController<SingBoxVpnService>? = null
    /**
     * Read on each access rather than cached, so it always follows the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Flow.find and Flow.all search this decor view; dialogs have their own windows, which is why
     * dialog contents go through Flow.dialogView instead.
     */
    private val root: View get() = main.window.decorView

    @Before
    fun fresh() {
        // Seed data anew for each test (devices, verification), on the port the app points at.
        api.stop()
        api = ApiServer.start(port)
        VpnHost.install()
        // The connector, the repositories and the tunnel state are process-wide.
        VpnStateManager.isVpnRunning = false
        VpnStateManager.phase = VpnStateManager.TunnelPhase.OFF
        GatewayConnector.reset()
        MeshRepository.reset()
        RuleTemplates.reset()
    }

    @After
    fun stopTunnel() {
        service?.destroy()
        service = null
    }

    /**
     * The caller names the view type; a wrong type only fails where the returned view is used.
     */
    private fun <T : View> v(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * The mesh switch is identified by its content description, and single throws if no such
     * switch, or more than one, is on screen.
     */
    private fun meshSwitch() = Flow.all(root, CompoundButton::class.java).single { it.contentDescription == "企业网络" }
    /**
     * True only if the latest dialog is still showing and contains the text; a dismissed dialog
     * holding the same text does not count.
     */
    private fun dialogWith(text: String) = ShadowDialog.getLatestDialog()?.isShowing == true && Flow.find(Flow.dialogView(), text) != null

    private fun open(email: String) {
        main = Flow.login(email)
        loaded()
    }

    /**
     * Connect is clicked only after a server is selected, the meshes are loaded and the rule
     * templates have finished, so each test acts on complete state.
     */
    private fun loaded() = Flow.until("connect screen") {
        GlobalVariables.wf_selectServerID.isNotEmpty() && MeshRepository.loaded && !RuleTemplates.loading
    }

    /** Opens the real-name link as a browser elsewhere would, then lets the app read the result. */
    private fun verifyElsewhere() {
        // generateQr hands over the link through its callback, and until polls for it; readText
        // then performs the GET that a browser would.
        var url: String? = null
        FaceVerifyManager.generateQr { u, _ -> url = u }
        Flow.until("link") { url != null }
        URL(url).readText()
        // The app learns the result only by fetching user info again, and the wait ends once
        // wf_face_verified turns true.
        FaceVerifyManager.refreshUserInfo { }
        Flow.until("verified") { GlobalVariables.wf_face_verified }
    }

    /** Runs the VPN service the app asked for, as the system would. */
    private fun tunnelUp() {
        // peek leaves the intent queued; nextStartedService below removes it, so a later deliver
        // sees only the intents that come after it.
        Flow.until("tunnel start") { shadowOf(app).peekNextStartedService() != null }
        // startId 1 starts the service; deliver sends later commands to the same service instance
        // with startId 2.
        service = Robolectric.buildService(SingBoxVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        Flow.until("connected") { text(R.id.workspace_status_detail) == "已连接" }
    }

    /** The activity the app started for a result (earlier starts, such as the login's, are passed over). */
    private fun startedForResult(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        Flow.until("started activity") {
            found = shadowOf(main).nextStartedActivityForResult?.intent?.takeIf(match)
            found != null
        }
        return found!!
    }

    private fun deliver(action: String) {
        // Only the head of the queue is checked, so an unrelated intent queued first keeps this
        // waiting. service!! requires tunnelUp to have run earlier in the test.
        Flow.until(action) { shadowOf(app).peekNextStartedService()?.action == action }
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test
    fun accelerationConnectsAfterVpnConsentAndDisconnects() {
        open("admin@corp.example")
        verifyElsewhere()
        // The system's VPN consent comes first; refusing it explains why it is needed.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        v<View>(R.id.workspace_connect).performClick()
        shadowOf(main).receiveResult(startedForResult { it.action == "android.net.vpn.PREPARE" }, Activity.RESULT_CANCELED, null)
        Flow.until("explanation") { dialogWith(WorkspaceOnboarding.vpnPermissionMessage) }
        assertNull(shadowOf(app).peekNextStartedService())
        // A null prepare result counts as consent already given, so agreeing in the dialog goes
        // straight to starting the tunnel.
        ShadowVpnService.setPrepareResult(null)
        Flow.click(Flow.dialogView(), "同意并继续")
        tunnelUp()
        val steps = listOf("POST app/devices/check", "GET app/node/info/101", "POST app/rules/template")
        // dropWhile skips the login's requests before the first device check, and filter keeps
        // only the three steps. The lists are therefore equal only if each step came once, in that
        // order, for example check → node info → template.
        assertEquals(steps, api.requests().dropWhile { it != steps[0] }.filter { it in steps })
        assertEquals("边缘加速", text(R.id.workspace_connection_meta))
        assertEquals(WorkspaceUi.green, v<TextView>(R.id.workspace_status_dot).currentTextColor)
        assertEquals("断开连接", text(R.id.workspace_connect))

        // A second click on the same button disconnects, and the app sends STOP_VPN to the running
        // service.
        v<View>(R.id.workspace_connect).performClick()
        deliver("STOP_VPN")
        Flow.until("off") { text(R.id.workspace_status_detail) == "未连接" }
        assertEquals("连接", text(R.id.workspace_connect))
        assertEquals(View.GONE, v<View>(R.id.workspace_connect_progress).visibility)
    }

    @Test
    fun liveTrafficFiguresShowWhatPassedThroughTheTunnel() {
        open("admin@corp.example")
        verifyElsewhere()
        ShadowVpnService.setPrepareResult(null)
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
        val proxied = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 7890))).build()
        val page = proxied.newCall(Request.Builder().url(api.baseUrl() + "legal/terms.html").build()).execute().use { it.body!!.string() }
        // The card must be visible, and its downlink text must have moved off the zero value
        // before the total is compared.
        Flow.until("figures") { v<View>(R.id.card_singbox_info).isShown && text(R.id.tv_singbox_downlink_total) != "累计下行 0 B" }
        // The page's bytes came back through the tunnel's proxy, so the core's total holds them.
        assertTrue(SingBoxVpnService.latestStatus!!.downlinkTotal > page.length)
    }

    @Test
    fun aDeviceOverItsLimitShowsItsMessageAndStartsNothing() {
        // submitLogin returns the login screen; Flow.next then picks up the MainActivity it starts
        // after the warning is dismissed.
        val login = Flow.submitLogin("full@corp.example")
        // This account allows one device and already has one: login warns, then goes on.
        Flow.until("device warning") { dialogWith("取消") }
        Flow.click(Flow.dialogView(), "取消")
        main = Flow.next(login, MainActivity::class.java)
        loaded()
        v<View>(R.id.workspace_connect).performClick()
        Flow.until("failure") { v<View>(R.id.workspace_edge_failure).isShown }
        assertEquals("登录设备已达上限，请在登录设备中管理", text(R.id.workspace_edge_failure_text))
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals("未连接", text(R.id.workspace_status_detail))
        // No node info was fetched, so the device limit stops the round before any server is asked
        // for.
        assertFalse(api.requests().any { it.startsWith("GET app/node/info") })
    }

    @Test
    fun meshOnlyConnectsAndAMeshFailureShowsItsReason() {
        open("admin@corp.example")
        // Turning the edge switch off leaves only the mesh side for connect.
        v<CompoundButton>(R.id.workspace_edge_enabled).performClick()
        assertFalse(GatewayConnector.accelWanted(main))
        // The branch network's order is suspended: enrolling fails with that reason.
        Flow.click(root, "分支组网")
        meshSwitch().performClick()
        v<View>(R.id.workspace_connect).performClick()
        Flow.until("mesh failure") { Flow.find(root, "组网服务未开通或已到期") != null }
        assertNull(shadowOf(app).peekNextStartedService())
        // That reason turns the network off; the head-office network connects.
        assertFalse(meshSwitch().isChecked)
        Flow.click(root, "总部组网")
        meshSwitch().performClick()
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
        assertEquals("企业网络", text(R.id.workspace_connection_meta))
        assertTrue("POST app/mesh/5008/enroll" in api.requests())
        // The device check belongs to acceleration only, so a mesh-only round never sends it.
        assertFalse(api.requests().any { it == "POST app/devices/check" })
    }

    @Test
    fun aMeshExitTakesOverTrafficAndSelectingItAgainAsksFirst() {
        open("admin@corp.example")
        val edge = v<CompoundButton>(R.id.workspace_edge_enabled)
        // Routing through the head-office exit turns the network on and acceleration off.
        Flow.click(root, "总部出口 · 100.64.0.2")
        assertTrue(meshSwitch().isChecked)
        assertFalse(edge.isChecked)
        assertTrue(v<View>(R.id.workspace_edge_blocked).isShown)
        // While a mesh exit is selected, the edge switch ignores taps.
        edge.performClick()
        assertFalse(edge.isChecked)
        // The branch network has no exit, so acceleration may come back on ...
        Flow.click(root, "分支组网")
        edge.performClick()
        assertTrue(GatewayConnector.accelWanted(main))
        // ... and selecting the network with the exit again asks before turning it off.
        Flow.click(root, "总部组网")
        assertTrue(dialogWith("关闭边缘加速？"))
        // Until the dialog is confirmed, the selection stays on the network without an exit.
        assertEquals("分支组网", MeshRepository.name(MeshRepository.selected(main)!!))
        Flow.click(Flow.dialogView(), "继续")
        assertEquals("总部组网", MeshRepository.name(MeshRepository.selected(main)!!))
        assertFalse(edge.isChecked)
    }

    @Test
    fun aStoredExitThatWentOfflineCanBeClearedAndTheMeshConnects() {
        open("admin@corp.example")
        Flow.click(root, "总部出口 · 100.64.0.2")
        // Both exits of the head-office network are offline now.
        api.data().getJSONArray("meshes").getJSONObject(0).getJSONArray("exit_nodes").getJSONObject(0).put("online", false)
        v<View>(R.id.workspace_connect).performClick()
        Flow.until("exit failure") { Flow.find(root, "所选组网出口不可用，请断开后重新配置") != null }
        Flow.click(root, "不使用出口")
        // Choosing no exit clears the stored exit, so the mesh can connect without one.
        assertNull(MeshRepository.exit(main))
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
        assertEquals("企业网络", text(R.id.workspace_connection_meta))
    }

    @Test
    fun aMeshFailureShowsWhenTheAccountHasNoMeshLeft() {
        open("member@corp.example")
        v<CompoundButton>(R.id.workspace_edge_enabled).performClick()
        meshSwitch().performClick()
        // The member is taken out of the head-office network, its only one.
        api.data().getJSONArray("meshes").getJSONObject(0).getJSONArray("members").remove(1)
        v<View>(R.id.workspace_connect).performClick()
        Flow.until("mesh failure") { Flow.find(root, "你已不是任何组网的成员") != null }
        // The specific reason must replace the generic prompt for accounts without an enterprise
        // network.
        assertNull(Flow.find(root, "当前账号尚未开通企业网络，点击了解"))
    }

    @Test
    fun choosesTheEdgeServiceAndTheRuleTemplate() {
        open("admin@corp.example")
        assertEquals("研发加速", text(R.id.workspace_edge_status))
        assertEquals("服务带宽 100 Mbps", text(R.id.workspace_bandwidth))
        v<View>(R.id.workspace_edge_primary).performClick()
        Flow.click(Flow.dialogView(), "海外办公")
        assertEquals("海外办公", text(R.id.workspace_edge_status))
        assertEquals("服务带宽 200 Mbps", text(R.id.workspace_bandwidth))
        // The chosen service's id is stored globally, where the next connect reads it.
        assertEquals("5002", GlobalVariables.wf_selected_saas_id)

        assertEquals("回源规则", text(R.id.tv_rule_label))
        assertEquals("智能回源（推荐）", text(R.id.tv_rule_count))
        v<View>(R.id.card_service_rule).performClick()
        Flow.click(Flow.dialogView(), "全局回源")
        assertEquals("全局回源", text(R.id.tv_rule_count))
        assertEquals("12", GlobalVariables.wf_selectRulePackageID)
    }

    @Test
    fun switchedOffSaasRulesAreLeftOutOfTheNextConnect() {
        open("member@corp.example")
        // A member account shows SaaS rules in place of the admin's rule templates.
        assertEquals("SaaS 规则", text(R.id.tv_rule_label))
        assertEquals("全部启用", text(R.id.tv_rule_count))
        v<View>(R.id.card_service_rule).performClick()
        val sheet = Flow.dialogView()
        Flow.until("rules") { Flow.find(sheet, "研发工具") != null }
        // Walks from the rule's name two parents up to its row and expects exactly one switch
        // there.
        fun switchOf(name: String) = Flow.all(Flow.find(sheet, name)!!.parent.parent as View, CompoundButton::class.java).single()
        // A blacklist rule always applies.
        assertFalse(switchOf("内网直连").isEnabled)
        switchOf("研发工具").performClick()
        // The switched-off rule ids are stored in prefs, and after one switch-off the value is its
        // id alone.
        assertEquals("32", app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getString("unselectedSaaSRules", ""))
        assertEquals("已关闭 1 项", text(R.id.tv_rule_count))
        Flow.dialog().dismiss()

        verifyElsewhere()
        v<View>(R.id.workspace_connect).performClick()
        // The rules string is filled before the service start is requested, so the test waits only
        // for the request and does not run the tunnel.
        Flow.until("tunnel start") { shadowOf(app).peekNextStartedService() != null }
        assertTrue("office-suite.example" in GlobalVariables.wf_saas_rules)
        assertFalse("code-host.example" in GlobalVariables.wf_saas_rules)
    }

    @Test
    fun aRuleRowReboundToAHiddenRuleDropsItsPendingIconLoad() {
        open("member@corp.example")
        // The id is "9" followed by visible, so the visible rule is "91" and the hidden one "90".
        fun rule(image: String, visible: Int) = SaaSRuleItem("9$visible", "分类", "规则", image, visible, 0, true)
        val adapter = SaaSRuleAdapter(main, listOf(rule(api.baseUrl() + "assets/rule-99.png", 1), rule("", 0))) { _, _ -> }
        // A recycled row is rebound to a hidden rule while the first rule's icon still loads, as in scrolling.
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0)
        adapter.onBindViewHolder(row, 0)
        // Glide keeps a view's request in the view's tag, so a fresh DrawableImageViewTarget on
        // the same ImageView reads the request the adapter started.
        assertNotNull(DrawableImageViewTarget(row.iconImageView).request)
        adapter.onBindViewHolder(row, 1)
        // No load is left on the row that would later put the first rule's icon over the default one.
        assertNull(DrawableImageViewTarget(row.iconImageView).request)
    }

    @Test
    fun aClosedScreensModelStopsFollowingTheTunnel() {
        main = Flow.login("member@corp.example")
        // A second MainActivity is built directly, so that its SaasFragment's model can be taken
        // and the screen then destroyed.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ViewModelProvider(screen.get().supportFragmentManager.fragments.single { it is SaasFragment })[SaasViewModel::class.java]
        screen.destroy()
        // After destroy, changing the running flag and draining the looper must leave the stored
        // status as it was.
        val before = model.status.value
        VpnStateManager.isVpnRunning = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, model.status.value)
        // Delivered before the test ends: a post left pending would hold back the state's later posts.
        VpnStateManager.isVpnRunning = false
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aResetWhilePreparingLeavesTheNextConnectFree() {
        open("admin@corp.example")
        verifyElsewhere()
        v<View>(R.id.workspace_connect).performClick()
        // Right after the click the round is still at the device stage, because its results wait
        // for the main looper.
        assertEquals(GatewayConnector.Stage.DEVICE, GatewayConnector.stage)
        // Logging out resets the connector while the round still prepares.
        GatewayConnector.reset()
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
    }

    @Test
    fun cancellingWhileConnectingStartsNothing() {
        open("admin@corp.example")
        verifyElsewhere()
        // The preparation's results wait for the main looper, so the cancel comes first.
        v<View>(R.id.workspace_connect).performClick()
        val progress = v<View>(R.id.workspace_connect_progress)
        assertTrue(progress.isShown)
        assertNotNull(Flow.find(progress, "检查设备信息"))
        Flow.click(progress, "取消")
        // Waits until the server has received the device check, so that the answer is on its way
        // before the looper runs.
        Flow.until("settled") { api.requests().contains("POST app/devices/check") }
        // Runs two seconds of looper time, so delayed posts also run before the idle state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(View.GONE, progress.visibility)
        assertEquals("连接", text(R.id.workspace_connect))
        assertNull(shadowOf(app).peekNextStartedService())
        // A null stage means the connector holds no round.
        assertNull(GatewayConnector.stage)
    }

    @Test
    fun aFailedSideIsRetriedOnTheRunningTunnel() {
        open("admin@corp.example")
        meshSwitch().performClick()
        v<View>(R.id.workspace_connect).performClick()
        // Not yet verified: acceleration fails, the network connects alone.
        Flow.until("verification needed") { dialogWith("仅连接组网") }
        Flow.click(Flow.dialogView(), "仅连接组网")
        tunnelUp()
        assertEquals("企业网络", text(R.id.workspace_connection_meta))
        assertEquals("请先在账号信息中完成实名认证，再连接边缘加速", text(R.id.workspace_edge_failure_text))
        verifyElsewhere()
        Flow.click(root, "重试")
        // Retry reloads the running service through RELOAD_VPN instead of starting a second one.
        deliver("RELOAD_VPN")
        Flow.until("acceleration joined") { text(R.id.workspace_connection_meta) == "边缘加速 · 企业网络" }
        assertFalse(v<View>(R.id.workspace_edge_failure).isShown)
        assertEquals("已连接", text(R.id.workspace_status_detail))
    }

    @Test
    fun realNameVerificationThroughTheLinkLetsAccelerationConnect() {
        open("admin@corp.example")
        v<View>(R.id.workspace_connect).performClick()
        Flow.until("verification dialog") { dialogWith("请先完成实名认证后再使用边缘加速服务") }
        // The verification check comes before any connector round starts.
        assertNull(GatewayConnector.stage)
        Flow.click(Flow.dialogView(), "去认证")
        val request = startedForResult { it.component?.className == FaceVerifyActivity::class.java.name }
        // Robolectric does not launch the activity, so it is built from the captured intent and
        // its result is handed back by hand.
        val page = Robolectric.buildActivity(FaceVerifyActivity::class.java, request).setup().get()
        // The shadow's last loaded URL shows what the WebView was asked to open.
        val url = shadowOf(Flow.all(page.window.decorView, WebView::class.java).single()).lastLoadedUrl
        assertTrue(url.startsWith(api.baseUrl() + "verify/"))
        assertNotNull(Flow.find(page.window.decorView, url))
        // What the page's WebView loads: opening the link completes the verification.
        URL(url).readText()
        Flow.click(page.window.decorView, "已完成认证")
        assertTrue(page.isFinishing)
        shadowOf(main).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        Flow.until("result") { ShadowToast.getTextOfLatestToast() == "认证成功，请再次点击连接" }
        assertTrue(GlobalVariables.wf_face_verified)
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
        assertEquals("边缘加速", text(R.id.workspace_connection_meta))
    }

    @Test
    fun diagnosticsRunsItsFourChecksAndReportsEach() {
        open("admin@corp.example")
        verifyElsewhere()
        v<View>(R.id.workspace_connect).performClick()
        tunnelUp()
        v<View>(R.id.workspace_diagnostics_button).performClick()
        val sheet = Flow.dialogView()
        Flow.click(sheet, "开始检测")
        // Done when the start button's label is back and the in-progress label is gone.
        Flow.until("results") { Flow.find(sheet, "开始检测") != null && Flow.find(sheet, "检测中…") == null }
        val shown = Flow.texts(sheet)
        // The value is the text right after its label; if the label is missing, indexOf gives -1,
        // so shown[0] is returned and the assertion fails.
        fun result(row: String) = shown[shown.indexOf(row) + 1]
        assertEquals("127.0.0.1", result("回源 IP"))
        assertTrue(result("网络响应").endsWith(" ms · HTTPS 响应"))
        assertEquals("解析成功 · 系统 DNS", result("DNS 解析"))
        assertEquals("可访问", result("HTTPS"))
        // Diagnostic probes reach the server under /diag/ followed by the original host and path,
        // so all three probes show in the log.
        assertTrue(api.requests().containsAll(listOf(
            "GET /diag/api.ipify.org?format=json", "HEAD /diag/www.edge-check.example", "GET /diag/github.com/favicon.ico")))
    }
}
