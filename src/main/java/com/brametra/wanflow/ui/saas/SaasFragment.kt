/*
 * The view registers this screen's ViewModel and requestConnect with the app-wide
 * GatewayConnector, and unregisters requestConnect when the view is destroyed. Every state
 * observer and every async callback ends in render, which redraws the whole page from the current
 * state. Exits and SaaS rules load through api(), whose results arrive on the main thread.
 * Templates load on a plain thread and post back through the main-thread handler. While resumed, a
 * Runnable on that handler repaints the traffic card each second from the service's latest core
 * status.
 */
package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentSaasBinding
import com.brametra.wanflow.ui.workspace.EdgeServiceGrouping
import com.brametra.wanflow.ui.workspace.GatewayConnector
import com.brametra.wanflow.ui.workspace.MeshNetworks
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.RuleTemplates
import com.brametra.wanflow.ui.workspace.WorkspaceDetailActivity
import com.brametra.wanflow.ui.workspace.WorkspaceDiagnostics
import com.brametra.wanflow.ui.workspace.WorkspaceHttp
import com.brametra.wanflow.ui.workspace.WorkspaceOnboarding
import com.brametra.wanflow.ui.workspace.WorkspaceRules
import com.brametra.wanflow.ui.workspace.WorkspaceSheet
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.ui.workspace.WorkspaceUi
import com.brametra.wanflow.utils.FaceVerifyFlow
import com.brametra.wanflow.utils.TokenExpiredHandler
import com.brametra.wanflow.utils.VpnStateManager
import com.brametra.wanflow.utils.VpnStateManager.TunnelPhase
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 连接页（默认标签）：边缘加速服务、企业网络与规则的选择，连接/断开及其过程、失败与重试，
 * 网络检测入口和隧道流量。状态都在 GatewayConnector / MeshRepository / RuleTemplates 里，
 * 本页只订阅它们的变化并整页重画。
 */
class SaasFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. render and renderTraffic check
     * _binding so that late callbacks return quietly.
     */
    private var _binding: FragmentSaasBinding? = null
    private val binding get() = _binding!!
    private lateinit var viewModel: SaasViewModel
    /**
     * Main-looper handler, so traffic ticks and template results run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 账号的出口列表（app/exits），未取到时为 null。 */
    private var exits: JSONArray? = null
    /**
     * Set when the exits load fails and cleared on success. exits itself keeps the last successful
     * list.
     */
    private var exitsError: String? = null
    /** 断开收尾动画已开始，避免每次重画都重启它。 */
    private var finishing = false

    // 隧道运行时每秒刷新一次流量。
    private val traffic = object : Runnable {
        // Posts itself again every second until onPause or onDestroyView removes it.
        override fun run() {
            renderTraffic()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to this fragment, so recreating the view in the same fragment keeps the same
        // ViewModel.
        viewModel = ViewModelProvider(this).get(SaasViewModel::class.java)
        // The connector is an app-wide singleton; this screen's ViewModel supplies the tunnel.
        GatewayConnector.host = viewModel
        // The connector calls this screen back to start a connection. onDestroyView clears it only
        // if it still points here.
        GatewayConnector.connectRequest = ::requestConnect
        _binding = FragmentSaasBinding.inflate(inflater, container, false)
        val c = requireContext()

        // Pressing while ON disconnects; pressing in any other phase goes through the connect
        // request.
        binding.workspaceConnect.setOnClickListener {
            if (GatewayConnector.phase == TunnelPhase.ON) GatewayConnector.disconnect()
            else GatewayConnector.connectRequest?.invoke()
        }
        binding.workspaceConnectProgress.onCancel = { GatewayConnector.cancel() }
        // The equality check ignores changes that render makes programmatically, so only a real
        // user toggle reaches the connector.
        binding.workspaceEdgeEnabled.setOnCheckedChangeListener { _, on ->
            if (on != GatewayConnector.accelWanted(c)) GatewayConnector.setAccelWanted(c, on)
        }
        binding.workspaceEdgePrimary.setOnClickListener { showServices() }
        binding.workspaceEdgeFailureAction.setOnClickListener {
            // Retry makes sense only while the tunnel is up. Otherwise the button just dismisses
            // the failure.
            if (GatewayConnector.phase == TunnelPhase.ON) GatewayConnector.retryAccel(c) else GatewayConnector.clearAccelFailure()
        }
        binding.cardServiceRule.setOnClickListener {
            // When wf_saas_rule_only is 1, the per-service SaaS rule list opens. Otherwise the
            // template picker opens, with loadTemplates to reload and render to redraw.
            if (GlobalVariables.wf_saas_rule_only == 1) showSaasRules()
            else RuleTemplates.showPicker(c, ::loadTemplates, ::render)
        }
        binding.workspaceDiagnosticsButton.setOnClickListener { WorkspaceDiagnostics.show(c) }
        binding.workspaceRefresh.setOnClickListener { refresh() }
        binding.workspaceAvatar.setOnClickListener { WorkspaceDetailActivity.open(c, "account") }

        // All four sources trigger the same full redraw, so the page never mixes old and new
        // state.
        GatewayConnector.changes.observe(viewLifecycleOwner) { render() }
        MeshRepository.changes.observe(viewLifecycleOwner) { render() }
        VpnStateManager.tunnelPhase.observe(viewLifecycleOwner) { render() }
        VpnStateManager.vpnStateLiveData.observe(viewLifecycleOwner) { render() }

        // The first load runs with every view creation.
        refresh()
        return binding.root
    }

    private fun refresh() {
        // Without a token, no network load starts and only the signed-out state is drawn.
        if (GlobalVariables.wf_token.isEmpty()) return render()
        MeshRepository.refresh(requireContext())
        loadExits()
        loadTemplates()
        render()
    }

    /** 连接入口：实名门槛 → VPN 授权 → GatewayConnector.connect。 */
    private fun requestConnect() {
        // The callback can arrive after the fragment is detached; with no context it does nothing.
        val c = context ?: return
        if (!GatewayConnector.canConnect(c)) {
            Toast.makeText(c, "请先开启边缘加速或企业网络", Toast.LENGTH_SHORT).show()
            return
        }
        FaceVerifyFlow.checkBeforeConnect(this, GatewayConnector.effectiveAccel(c), GatewayConnector.effectiveMesh(c)) {
            // A null intent means there is nothing to ask, so the connection starts at once.
            // Otherwise the intent is launched and the answer comes back in onActivityResult as
            // REQ_VPN.
            val consent = viewModel.prepareVpnService()
            @Suppress("DEPRECATION")
            if (consent == null) GatewayConnector.connect(c) else startActivityForResult(consent, REQ_VPN)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Face verification results are offered first; when the flow takes one, nothing else runs.
        if (FaceVerifyFlow.handleActivityResult(requireContext(), requestCode, resultCode, data)) return
        if (requestCode != REQ_VPN) return
        // Refusing consent shows a dialog whose positive button runs requestConnect again,
        // repeating every check from the start.
        if (resultCode == Activity.RESULT_OK) GatewayConnector.connect(requireContext())
        else MaterialAlertDialogBuilder(requireContext())
            .setTitle("需要 VPN 授权")
            .setMessage(WorkspaceOnboarding.vpnPermissionMessage)
            .setPositiveButton("同意并继续") { _, _ -> requestConnect() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun render() {
        // The view may already be gone when an observer or callback fires.
        val b = _binding ?: return
        val c = requireContext()
        val phase = GatewayConnector.phase
        val stage = GatewayConnector.stage
        val locked = GatewayConnector.locked

        b.textTitle.text = GlobalVariables.wf_company.ifBlank { "企业工作空间" }
        b.workspaceAvatar.text = GlobalVariables.wf_nickname.take(1).ifBlank { "我" }

        // A non-null stage wins over the phase. While the connector prepares a round the page
        // shows "正在连接" in amber, even if the phase is still OFF.
        val (color, label) = when {
            stage != null || phase == TunnelPhase.CONNECTING -> WorkspaceUi.amber to "正在连接"
            phase == TunnelPhase.ON -> WorkspaceUi.green to "已连接"
            phase == TunnelPhase.DISCONNECTING -> WorkspaceUi.amber to "正在断开"
            else -> WorkspaceUi.muted to "未连接"
        }
        b.workspaceStatusDot.setTextColor(color)
        b.workspaceStatusDetail.text = label
        b.workspaceShield.imageTintList = ColorStateList.valueOf(color)
        // When connected it lists the active parts, such as "边缘加速 · 企业网络" with both on, and an
        // empty line with neither.
        b.workspaceConnectionMeta.text = when {
            phase == TunnelPhase.ON -> listOfNotNull(
                "边缘加速".takeIf { GatewayConnector.accelActive },
                "企业网络".takeIf { GatewayConnector.meshActive },
            ).joinToString(" · ")
            GatewayConnector.canConnect(c) -> "点击连接，接入所选服务"
            else -> "开启边缘加速或企业网络后连接"
        }

        // The bar replaces the button while a round prepares or the tunnel goes down.
        val progress = b.workspaceConnectProgress
        when {
            stage != null -> {
                progress.visibility = View.VISIBLE
                progress.showConnecting(stage, GatewayConnector.connecting)
            }
            phase == TunnelPhase.DISCONNECTING -> {
                progress.visibility = View.VISIBLE
                progress.showDisconnecting()
                // Once the tunnel reports down, the bar runs out and then the phase settles to OFF.
                if (!VpnStateManager.isVpnRunning && !finishing) {
                    // Set before the animation starts so the redraws it causes do not start it
                    // again.
                    finishing = true
                    progress.finishDisconnect { finishing = false; VpnStateManager.phase = TunnelPhase.OFF }
                }
            }
            else -> {
                // Resetting finishing here lets the next disconnect animate again.
                progress.visibility = View.GONE
                progress.reset()
                finishing = false
            }
        }
        // The button and the progress bar never show together.
        b.workspaceConnect.visibility = if (progress.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        b.workspaceConnect.text = if (phase == TunnelPhase.OFF) "连接" else "断开连接"
        // Disabled during CONNECTING and DISCONNECTING. When OFF, it is enabled only if something
        // can be connected.
        b.workspaceConnect.isEnabled = phase == TunnelPhase.ON || (phase == TunnelPhase.OFF && GatewayConnector.canConnect(c))
        b.workspaceConnect.alpha = if (b.workspaceConnect.isEnabled) 1f else 0.5f
        b.workspaceTunnelError.text = GatewayConnector.tunnelError
        b.workspaceTunnelError.visibility = if (GatewayConnector.tunnelError == null) View.GONE else View.VISIBLE

        renderEdge(c, phase, locked)
        renderMesh(c, phase, locked)

        // The count comes from the stored unselected rule ids, so "3|7" shows "已关闭 2 项" and an
        // empty string shows "全部启用".
        if (GlobalVariables.wf_saas_rule_only == 1) {
            val off = unselected(c).size
            b.tvRuleLabel.text = "SaaS 规则"
            b.tvRuleCount.text = if (off == 0) "全部启用" else "已关闭 $off 项"
        } else {
            b.tvRuleLabel.text = "回源规则"
            b.tvRuleCount.text = RuleTemplates.rowText()
        }
        // Redraws the traffic card in the same pass, so it appears or hides as the tunnel changes.
        b.workspaceDiagnostics.visibility = if (WorkspaceDiagnostics.available(c)) View.VISIBLE else View.GONE
        renderTraffic()
    }

    private fun renderEdge(c: Context, phase: TunnelPhase, locked: Boolean) {
        val b = binding
        val wanted = GatewayConnector.accelWanted(c)
        // Assigned only when different, so a redraw does not fire the toggle listener needlessly.
        if (b.workspaceEdgeEnabled.isChecked != wanted) b.workspaceEdgeEnabled.isChecked = wanted
        b.workspaceEdgeEnabled.isEnabled = !locked
        val prefs = prefs(c)
        val selected = GlobalVariables.wf_selectServerID.isNotEmpty()
        // Checked in order: a selected service's saved name, then an empty list, then a load
        // error, then loading, then the prompt. Because exits keeps the last success, an empty
        // earlier list wins over a later error.
        b.workspaceEdgeStatus.text = when {
            selected -> prefs.getString("workspace_service_name", null).orEmpty().ifBlank { "边缘加速服务" }
            exits?.length() == 0 -> "当前账号尚未开通边缘加速"
            exitsError != null -> exitsError
            exits == null -> "正在加载服务…"
            else -> "请选择边缘加速服务"
        }
        // A blank or unsaved bandwidth hides the row.
        val bandwidth = if (selected) prefs.getString("workspace_service_bandwidth", null).orEmpty() else ""
        b.workspaceBandwidth.text = "服务带宽 $bandwidth Mbps"
        b.workspaceBandwidth.visibility = if (bandwidth.isBlank()) View.GONE else View.VISIBLE
        b.workspaceEdgeBlocked.visibility = if (GatewayConnector.accelBlockedByExit(c)) View.VISIBLE else View.GONE
        // The failure card appears only for a Failed outcome; any other outcome hides it.
        val failed = GatewayConnector.accelOutcome as? GatewayConnector.Outcome.Failed
        b.workspaceEdgeFailure.visibility = if (failed == null) View.GONE else View.VISIBLE
        b.workspaceEdgeFailureText.text = failed?.message
        b.workspaceEdgeFailureAction.text = if (phase == TunnelPhase.ON) "重试" else "知道了"
    }

    /** 企业网络区在代码里按 MeshRepository 的快照整块重建。 */
    private fun renderMesh(c: Context, phase: TunnelPhase, locked: Boolean) {
        val box = binding.workspaceMesh
        // The section is rebuilt on every render, so its views and listeners always match the
        // latest snapshot.
        box.removeAllViews()
        val meshes = MeshRepository.meshes
        box.addView(PageUi.row(c).apply {
            addView(PageUi.text(c, "企业网络", 15f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(PageUi.toggle(c).apply {
                contentDescription = "企业网络"
                isChecked = GatewayConnector.meshWanted(c)
                // The toggle cannot be used while the connector is locked or when the account has
                // no networks.
                isEnabled = !locked && meshes.isNotEmpty()
                // When the confirmation is refused, the toggle already shows on. The dialog's
                // cancel path calls render, which resets it to the connector's wanted value.
                setOnCheckedChangeListener { _, on ->
                    if (on && GatewayConnector.meshOnNeedsExitConfirm(c)) confirmExit { GatewayConnector.setMeshWanted(c, true) }
                    else GatewayConnector.setMeshWanted(c, on)
                }
            }, LinearLayout.LayoutParams(PageUi.dp(c, 48), PageUi.dp(c, 44)))
        })
        // The connector's own mesh failure takes precedence over the repository's load error.
        val failure = (GatewayConnector.meshOutcome as? GatewayConnector.Outcome.Failed)?.message ?: MeshRepository.error
        if (meshes.isEmpty()) {
            // The placeholder text is picked in order: loading, failure, loaded but empty, and
            // otherwise signed out.
            box.addView(PageUi.text(c, when {
                MeshRepository.loading -> "正在加载企业网络…"
                failure != null -> failure
                MeshRepository.loaded -> "当前账号尚未开通企业网络，点击了解"
                else -> "登录后可使用企业网络"
            }, 12f, muted = true).apply {
                // The placeholder is tappable only once loading has finished, leading to the help
                // page.
                if (MeshRepository.loaded) setOnClickListener { WorkspaceSupport.learn(c, true) }
            })
            binding.workspaceConflict.visibility = View.GONE
            return
        }
        // current is compared by identity with the list's items, so selected must return an object
        // from the same meshes list.
        val current = MeshRepository.selected(c)
        meshes.forEach { mesh ->
            val order = mesh.optInt("order_id")
            box.addView(PageUi.row(c).apply {
                minimumHeight = PageUi.dp(c, 48)
                addView(PageUi.column(c).apply {
                    addView(PageUi.text(c, MeshRepository.name(mesh), 14f).apply { setTextColor(WorkspaceUi.body) })
                    // optString turns JSON null into the text "null", which is dropped here. An
                    // organisation "A" with a blank IP shows just "A".
                    val sub = listOf(MeshRepository.organization(mesh), mesh.optString("mesh_ip").takeUnless { it == "null" }.orEmpty())
                        .filter { it.isNotBlank() }.joinToString(" · ")
                    if (sub.isNotEmpty()) addView(PageUi.text(c, sub, 11f, muted = true).apply { setPadding(0, PageUi.dp(c, 4), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (mesh === current) addView(PageUi.icon(c, R.drawable.workspace_check_circle, 18).apply {
                    imageTintList = ColorStateList.valueOf(WorkspaceUi.blue)
                })
                isEnabled = !locked
                setOnClickListener {
                    // Checked again at click time because the row was built while the lock state
                    // might have differed.
                    if (GatewayConnector.locked || mesh === MeshRepository.selected(c)) return@setOnClickListener
                    if (GatewayConnector.meshSelectionNeedsExitConfirm(c, order)) confirmExit { GatewayConnector.selectMesh(c, order) }
                    else GatewayConnector.selectMesh(c, order)
                }
            })
        }
        // The selected network's online exits; choosing one routes all traffic through the mesh.
        // A stored exit that went offline can still be cleared through "不使用出口".
        val exitNodes = current?.let { MeshRepository.array(it, "exit_nodes") }.orEmpty().filter { it.optBoolean("online") }
        val chosen = MeshRepository.exit(c)
        // The exit section appears when any online exit exists or an exit is already stored.
        if (exitNodes.isNotEmpty() || chosen != null) {
            box.addView(PageUi.gap(c, 8))
            box.addView(PageUi.text(c, "出口", 12f, muted = true))
            (listOf<JSONObject?>(null) + exitNodes).forEach { node ->
                val ip = node?.optString("mesh_ip")
                // The first, null entry stands for no exit. Its ip is null, so it gets the check
                // mark exactly when no exit is chosen.
                box.addView(PageUi.row(c).apply {
                    minimumHeight = PageUi.dp(c, 40)
                    val name = node?.optString("name")?.takeUnless { it.isBlank() || it == "null" }
                    addView(PageUi.text(c, if (node == null) "不使用出口" else listOfNotNull(name, ip).joinToString(" · "), 13f).apply {
                        setTextColor(WorkspaceUi.body)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    if (ip == chosen) addView(PageUi.icon(c, R.drawable.workspace_check_circle, 16).apply {
                        imageTintList = ColorStateList.valueOf(WorkspaceUi.blue)
                    })
                    isEnabled = !locked
                    // Passing null for the no-exit entry clears the stored exit.
                    setOnClickListener { if (!GatewayConnector.locked) MeshRepository.setExit(c, ip) }
                })
            }
        }
        // The failure row offers the same retry-or-dismiss choice as the edge card.
        if (failure != null) {
            box.addView(PageUi.row(c).apply {
                background = WorkspaceUi.surface(c, 0xFFFDF1DE.toInt(), 10)
                setPadding(PageUi.dp(c, 12), 0, 0, 0)
                addView(PageUi.text(c, failure, 12f).apply { setTextColor(WorkspaceUi.red) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(PageUi.text(c, if (phase == TunnelPhase.ON) "重试" else "知道了", 13f, bold = true).apply {
                    setTextColor(WorkspaceUi.blue)
                    minHeight = PageUi.dp(c, 44)
                    gravity = Gravity.CENTER
                    setPadding(PageUi.dp(c, 12), 0, PageUi.dp(c, 12), 0)
                    setOnClickListener {
                        if (GatewayConnector.phase == TunnelPhase.ON) GatewayConnector.retryMesh(c) else GatewayConnector.clearMeshFailure()
                    }
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = PageUi.dp(c, 8) })
        }
        // A route of the selected network that overlaps a local network may be unreachable.
        val local = if (GatewayConnector.meshWanted(c)) MeshNetworks.local() else emptyList()
        // Finds the first route that overlaps any local network. Because local is empty when the
        // mesh is not wanted, the warning then stays hidden.
        val clash = current?.let { MeshRepository.strings(it, "routes") }.orEmpty()
            .firstOrNull { route -> local.any { MeshNetworks.overlaps(route, it) } }
        binding.workspaceConflict.text = "企业网络网段 $clash 与本机网络重叠，相关地址可能无法访问"
        // The text is always assigned, and the label shows only when a clashing route was found.
        binding.workspaceConflict.visibility = if (clash == null) View.GONE else View.VISIBLE
    }

    private fun confirmExit(proceed: () -> Unit) {
        // Both dismiss paths call render, so a toggle or selection the user backed out of shows
        // its real state again.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("关闭边缘加速？")
            .setMessage("所选企业网络带有出口，流量将经企业网络出口访问，边缘加速会被关闭。")
            .setPositiveButton("继续") { _, _ -> proceed() }
            .setNegativeButton("取消") { _, _ -> render() }
            .setOnCancelListener { render() }
            .show()
    }

    private fun renderTraffic() {
        val b = _binding ?: return
        // Status is read only while the VPN runs; a null status hides the card.
        val status = if (VpnStateManager.isVpnRunning) viewModel.getSingBoxStatus() else null
        b.cardSingboxInfo.visibility = if (status == null) View.GONE else View.VISIBLE
        if (status == null) return
        b.tvSingboxUplink.text = "上行 ${size(status.uplink)}/s"
        b.tvSingboxDownlink.text = "下行 ${size(status.downlink)}/s"
        b.tvSingboxUplinkTotal.text = "累计上行 ${size(status.uplinkTotal)}"
        b.tvSingboxDownlinkTotal.text = "累计下行 ${size(status.downlinkTotal)}"
        b.tvSingboxMemory.text = "内存 ${size(status.memory)}"
        b.tvSingboxConnIn.text = "入站 ${status.connectionsIn}"
        b.tvSingboxConnOut.text = "出站 ${status.connectionsOut}"
    }

    /**
     * Uses 1024-based units, so 1_572_864 shows "1.5 MB" and 1023 shows "1023 B". String.format
     * uses the default locale, so the decimal mark follows it.
     */
    private fun size(value: Long): String = when {
        value >= 1_073_741_824 -> String.format("%.1f GB", value / 1_073_741_824.0)
        value >= 1_048_576 -> String.format("%.1f MB", value / 1_048_576.0)
        value >= 1_024 -> String.format("%.1f KB", value / 1_024.0)
        else -> "$value B"
    }

    // —— 边缘加速服务 ——

    private fun loadExits() {
        api("app/exits") { json, error ->
            val data = json?.optJSONArray("data")
            // An error is recorded only when "data" is missing. It is api's message, or a fallback
            // when the body parsed without that array.
            exitsError = if (data == null) error ?: "服务列表暂不可用，请刷新重试" else null
            if (data != null) {
                // exits is replaced only by a successful list.
                exits = data
                // Keeps or repairs the saved service/exit choice against the current list.
                EdgeServiceGrouping.applyResolved(requireContext(), data)
            }
            // Redraws in both cases, so the status line follows the outcome.
            render()
        }
    }

    private fun showServices() {
        val c = requireContext()
        // With no list yet, the tap only starts a load and the sheet does not open.
        val data = exits ?: return loadExits()
        val services = EdgeServiceGrouping.group(EdgeServiceGrouping.exits(data))
        // An account without services goes to the help page instead of an empty sheet.
        if (services.isEmpty()) return WorkspaceSupport.learn(c, false)
        // The lock state is read once for the sheet's look; clicks check it again.
        val locked = GatewayConnector.locked
        val sheet = WorkspaceSheet(c, "选择边缘加速服务")
        services.forEach { service ->
            val name = service.name.ifEmpty { "边缘加速服务" }
            sheet.content.addView(PageUi.card(c, PageUi.row(c).apply {
                setPadding(PageUi.dp(c, 16), PageUi.dp(c, 14), PageUi.dp(c, 16), PageUi.dp(c, 14))
                minimumHeight = PageUi.dp(c, 56)
                addView(PageUi.column(c).apply {
                    addView(PageUi.text(c, name, 15f).apply { setTextColor(WorkspaceUi.body) })
                    if (service.bandwidth.isNotBlank()) addView(PageUi.text(c, "服务带宽 ${service.bandwidth} Mbps", 12f, muted = true).apply {
                        setPadding(0, PageUi.dp(c, 4), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The check mark marks the service whose id equals wf_selected_saas_id.
                if (service.id == GlobalVariables.wf_selected_saas_id) addView(PageUi.icon(c, R.drawable.workspace_check_circle, 20).apply {
                    imageTintList = ColorStateList.valueOf(WorkspaceUi.blue)
                })
                isFocusable = true; isEnabled = !locked
                setOnClickListener {
                    if (GatewayConnector.locked) return@setOnClickListener
                    // The saved choice is the exit whose id matches the service's first exit id.
                    val exit = (0 until data.length()).mapNotNull(data::optJSONObject).first { it.optString("id") == service.exitIds.first() }
                    EdgeServiceGrouping.persist(c, exit, service.id, name, service.bandwidth)
                    sheet.dialog.dismiss()
                    render()
                }
            }))
            sheet.content.addView(PageUi.gap(c, 12))
        }
        sheet.content.addView(PageUi.text(c, if (locked) "连接中可查看，断开后可修改" else "配置将在下次连接时生效", 12f, muted = true))
        sheet.show()
    }

    // —— 规则 ——

    private fun loadTemplates() {
        // Skipped for rule-only accounts, while a load is already running, and without a token.
        if (GlobalVariables.wf_saas_rule_only == 1 || RuleTemplates.loading || GlobalVariables.wf_token.isEmpty()) return
        // The application context and token are captured before the thread starts, so the worker
        // never touches the fragment's context.
        val app = requireContext().applicationContext
        val token = GlobalVariables.wf_token
        RuleTemplates.startLoading()
        render()
        Thread {
            val result = runCatching {
                WorkspaceRules.loadTemplate(GlobalVariables.wf_api_offical, token, GlobalVariables.wf_uid,
                    GlobalVariables.wf_uuid, false, GlobalVariables.wf_selectRulePackageID)
            }
            // The result is posted even if the view is gone; render then returns early.
            handler.post {
                // Only the first element of loadTemplate's pair is handed to RuleTemplates.
                result.fold({ RuleTemplates.loaded(app, it.first) }, { RuleTemplates.failed(it.message ?: "回源规则加载失败") })
                render()
            }
        }.start()
    }

    private fun prefs(c: Context) = c.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)

    /** GatewayConnector 连接时从这里读出不启用的 SaaS 规则。 */
    private fun unselected(c: Context): Set<String> =
        prefs(c).getString("unselectedSaaSRules", "").orEmpty().split("|").filter { it.isNotBlank() }.toSet()

    /** 所选服务的 SaaS 规则列表，开关写入 unselectedSaaSRules，下次连接生效。 */
    private fun showSaasRules() {
        val c = requireContext()
        val service = GlobalVariables.wf_selected_saas_id
        // Rules belong to a service, so nothing loads until one is chosen.
        if (service.isBlank()) {
            Toast.makeText(c, "请选择边缘加速服务", Toast.LENGTH_SHORT).show()
            return
        }
        val sheet = WorkspaceSheet(c, "SaaS 规则")
        val state = PageUi.text(c, "正在加载规则…", 13f, muted = true)
        val list = RecyclerView(c).apply { layoutManager = LinearLayoutManager(c); isNestedScrollingEnabled = false }
        sheet.content.addView(state)
        sheet.content.addView(list)
        sheet.content.addView(PageUi.text(c, "配置将在下次连接时生效", 12f, muted = true))
        sheet.show()
        // Two stages: the service returns its rule ids, then one request per id fetches each rule.
        api("Saas/$service/rules") { json, error ->
            val ids = json?.optJSONArray("data")
            if (ids == null || ids.length() == 0) {
                // A missing array shows api's error or a fallback, and an empty array shows that
                // no rules exist.
                state.text = if (ids == null) error ?: "服务规则响应异常" else "暂无可用的规则"
                return@api
            }
            // Rules are stored by position, so the list keeps the id order whatever order the
            // responses arrive in.
            val rows = arrayOfNulls<JSONObject>(ids.length())
            // Counts outstanding responses. All callbacks run on the UI thread, so the count needs
            // no locking.
            var left = ids.length()
            var failure: String? = null
            for (i in 0 until ids.length()) api("rules/${ids.optString(i)}") { rule, message ->
                rows[i] = rule
                // A failed rule leaves a null slot that is dropped later. failure keeps the
                // message of the last one that failed.
                if (rule == null) failure = message
                // Only the last response to arrive builds the list.
                if (--left > 0) return@api
                val off = unselected(c)
                // Rules without an id are dropped. A rule with isblack 1 always starts selected;
                // any other starts selected unless its id is stored as unselected.
                val items = rows.filterNotNull().filter { it.optString("id").isNotEmpty() }.map {
                    SaaSRuleItem(
                        id = it.optString("id"),
                        categoryName = it.optString("category_name"),
                        ruleName = it.optString("name"),
                        ruleImage = it.optString("image").takeUnless { image -> image == "null" }.orEmpty(),
                        visible = it.optInt("visible"),
                        ruleBlack = it.optInt("isblack"),
                        isSelected = it.optInt("isblack") == 1 || it.optString("id") !in off,
                    )
                }
                // When some rules failed, the list still shows the ones that loaded, with the
                // failure text above it.
                state.text = failure.orEmpty()
                state.visibility = if (failure == null) View.GONE else View.VISIBLE
                // Each toggle rewrites the stored set. Turning off "7" while {"3"} is stored
                // writes "3|7", and turning "3" back on leaves "7".
                list.adapter = SaaSRuleAdapter(c, items) { rule, on ->
                    val next = if (on) unselected(c) - rule.id else unselected(c) + rule.id
                    prefs(c).edit().putString("unselectedSaaSRules", next.joinToString("|")).apply()
                    render()
                }
            }
        }
    }

    /**
     * GET against the API with the session token. The result arrives on the main thread, and not
     * at all once the view is gone; a 401 goes to TokenExpiredHandler.
     */
    private fun api(path: String, done: (JSONObject?, String?) -> Unit) {
        // The token is captured per request. deliver drops the result if the view is gone or the
        // token changed in the meantime, for example after a new login.
        val token = GlobalVariables.wf_token
        fun deliver(json: JSONObject?, message: String?) = activity?.runOnUiThread {
            if (_binding != null && token == GlobalVariables.wf_token) done(json, message)
        }
        // enqueue runs the call on OkHttp's threads; deliver moves the result back to the UI
        // thread.
        WorkspaceHttp.client.newCall(
            Request.Builder().url(GlobalVariables.wf_api_offical + path).header("Authorization", token).build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { deliver(null, WorkspaceHttp.failure(path, null, e)) }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // After handing the 401 to TokenExpiredHandler, processing continues. Since a
                    // 401 is not successful, the caller also receives a failure message.
                    if (TokenExpiredHandler.isUnauthorized(it.code)) TokenExpiredHandler.handle401Error(this@SaasFragment)
                    if (!it.isSuccessful) { deliver(null, WorkspaceHttp.failure(path, it.code)); return }
                    // An empty or malformed body gives a null object together with a format
                    // message.
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    deliver(json, if (json == null) "数据格式异常，请刷新重试" else null)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Starts the one-second traffic ticks; onPause stops them.
        handler.post(traffic)
        render()
    }

    override fun onPause() {
        handler.removeCallbacks(traffic)
        super.onPause()
    }

    override fun onDestroyView() {
        handler.removeCallbacks(traffic)
        // Cleared only when it still refers to this fragment, so a registration made by a newer
        // view is kept.
        if (GatewayConnector.connectRequest == ::requestConnect) GatewayConnector.connectRequest = null
        // From here on, render and renderTraffic return early and api drops late results.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The request code matched in onActivityResult for the VPN consent screen.
         */
        private const val REQ_VPN = 9902
    }
}
