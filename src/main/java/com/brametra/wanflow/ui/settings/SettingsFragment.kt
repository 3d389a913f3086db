/*
 * Builds the settings screen from a SettingsViewModel and locks every editable control while the
 * VPN service holds the configuration. onCreateView gets the ViewModel and inflates the binding,
 * then seeds switch states (setupViews), binds LiveData (setupObservers) and wires click and
 * toggle handlers (setupClickListeners). The shared flag isConnected is written by two
 * VpnStateManager observers and by onResume, and every toggle or click handler reads it to refuse
 * changes. onResume re-reads login fields from the ViewModel, and the DNS summary from
 * MeshRepository and the "wanflow_prefs" SharedPreferences, so changes made on other screens show
 * up. The binding exists only between onCreateView and onDestroyView.
 */
package com.brametra.wanflow.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentSettingsBinding
import com.brametra.wanflow.ui.device.DeviceManagementActivity
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.WorkspaceDetailActivity
import com.brametra.wanflow.ui.workspace.WorkspaceDns
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.ui.workspace.WorkspaceUi
import com.brametra.wanflow.utils.VpnStateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 设置页 Fragment。
 *
 * ### 页面结构
 * - 个人信息卡（头像 + 昵称，点击查看账户信息）
 * - 网络设置（DNS 摘要、MESH DNS、绕过局域网、接受 DNS）
 * - 关于与诊断修复
 * - 退出登录
 * - 法律信息（公告、服务条款、隐私政策）
 * - 服务与支持
 * - 设备管理
 * - 使用日志
 */
class SettingsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null getter below throws if it is
     * used outside that window.
     */
    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!
    /**
     * Assigned first in onCreateView, before any setup method reads it.
     */
    private lateinit var settingsViewModel: SettingsViewModel

    // 记录当前服务连接状态：用于在切换开关时判断是否允许操作
    private var isConnected: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the fragment rather than its view, so the ViewModel and its LiveData survive
        // view recreation.
        settingsViewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Switch values are seeded before their listeners are attached, so the initial isChecked
        // assignments are not persisted back.
        setupViews()
        setupObservers()
        setupClickListeners()

        // 观察全局连接状态：连接中锁定所有可修改项，断开后恢复
        VpnStateManager.configurationLocked.observe(viewLifecycleOwner) { locked ->
            isConnected = locked
            // Both this call and the next set the Remote DNS row's enabled state and alpha; the
            // second also re-attaches that switch's listener.
            updateControlsState(locked)
            // Remote DNS 开关需要单独更新启用状态
            updateRemoteDnsSwitchState()
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // 从 ViewModel 刷新登录态显示（含昵称/邮箱/角色）
        updateLoginState()
        // Recomputed on each resume because the DNS dialogs and MeshRepository can change the
        // stored values while this page is hidden.
        updateDnsSummary()
        // 同步连接状态并更新控件可用性
        isConnected = VpnStateManager.isConfigurationLocked
        updateControlsState(isConnected)
        updateRemoteDnsSwitchState()
    }

    /** Remote DNS 开关在连接时禁用并展示提示，断开后恢复可用并绑定交互 */
    private fun updateRemoteDnsSwitchState() {
        // View-binding fields for rows missing from a layout are nullable, so when the row is
        // absent every line here does nothing.
        val switchDns = binding.clRemoteDns?.findViewById<CompoundButton>(R.id.switch_dns)
        // While connected the switch is disabled, and the row is dimmed to half opacity.
        switchDns?.isEnabled = !isConnected
        binding.clRemoteDns?.alpha = if (isConnected) 0.5f else 1.0f

        // 连接时点击切换不允许改变；断开时才允许真正切换并持久化
        switchDns?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected) {
                // 拦截操作并弹窗提示，恢复switch的显示状态
                showStopServiceDialog()
                buttonView.isChecked = !isChecked
            } else {
                // 正常切换 Remote DNS 配置
                settingsViewModel.setRemoteDnsEnabled(isChecked)
            }
        }
    }

    private fun isSmartRoutingSupported(): Boolean {
        // Only the exact value 1 enables smart routing; any other value, such as 0, makes the
        // switch revert and stay greyed out.
        return GlobalVariables.wf_saas_rule_only == 1
    }

    private fun setupViews() {
        // 应用版本号
        binding.clAppVersion?.findViewById<TextView>(R.id.tv_version_number)?.text =
            settingsViewModel.appVersion.value

        // Remote DNS — 读取持久化状态
        val switchDns = binding.clRemoteDns?.findViewById<CompoundButton>(R.id.switch_dns)
        // A null ViewModel value shows the switch as off.
        switchDns?.isChecked = settingsViewModel.remoteDnsEnabled.value ?: false

        // 智能分流 — 读取持久化状态
        val switchSmartRouting = binding.clSmartRouting?.findViewById<CompoundButton>(R.id.switch_smart_routing)
        // Set before the listener below is attached, so seeding does not call
        // setSmartRoutingEnabled.
        switchSmartRouting?.isChecked = settingsViewModel.smartRoutingEnabled.value ?: false

        // 不支持时保持原状态；连接时拦截操作并恢复显示；断开时放行并持久化
        switchSmartRouting?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isSmartRoutingSupported()) {
                // Example: persisted false, the user taps to true, the listener sees true ≠ false
                // and sets the switch back to false. That assignment fires the listener again, now
                // equal to persisted, so it returns without another change.
                val persisted = settingsViewModel.smartRoutingEnabled.value ?: false
                if (buttonView.isChecked != persisted) {
                    buttonView.isChecked = persisted
                }
                return@setOnCheckedChangeListener
            }
            // The supported check comes first, so an unsupported switch is reverted without
            // showing the stop-service dialog.
            if (isConnected) {
                // 拦截操作并弹窗提示
                showStopServiceDialog()
                // 恢复switch的显示状态，保持与服务状态一致
                buttonView.isChecked = !isChecked
            } else {
                // 正常切换智能分流配置
                settingsViewModel.setSmartRoutingEnabled(isChecked)
            }
        }
    }

    private fun setupObservers() {
        // VPN 连接状态观察者
        VpnStateManager.vpnStateLiveData.observe(viewLifecycleOwner) { isConnected ->
            this.isConnected = isConnected
            // This observer and the configurationLocked observer both write isConnected and the
            // lock state; whichever delivered last decides.
            updateControlsState(isConnected)
        }

        // 用户昵称
        settingsViewModel.userNickname.observe(viewLifecycleOwner) { nickname ->
            binding.include?.tvUserEmail?.text = nickname

            // 从昵称取首字母作为头像标签（中文取第一个字，英文取大写首字母）
            if (!nickname.isNullOrEmpty()) {
                // For example "alice" becomes "A"; characters with no uppercase form, such as
                // Chinese, stay unchanged. An empty or null nickname leaves the previous initial
                // in place.
                val avatarText = nickname.first().uppercaseChar().toString()
                binding.include?.tvAvatarInitial?.text = avatarText
            }
        }

        // 用户邮箱
        settingsViewModel.userEmail.observe(viewLifecycleOwner) { email ->
            binding.include?.tvUserEmailLabel?.text = email
        }

        // 用户角色
        settingsViewModel.userRole.observe(viewLifecycleOwner) { role ->
            binding.include?.tvUserType?.text = role

            // 根据角色设置背景样式
            if (role == "管理员") {
                // Both branches clear the background, so the role string only affects the label
                // text, which is hidden anyway.
                binding.include?.tvUserType?.setBackground(null)
            } else {
                binding.include?.tvUserType?.setBackground(null)
            }
        }

        // 用户角色标签始终隐藏
        settingsViewModel.userRoleVisible.observe(viewLifecycleOwner) { _ ->
            binding.include?.tvUserType?.visibility = View.GONE
        }

        // Remote DNS 开启状态
        settingsViewModel.remoteDnsEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.clRemoteDns?.findViewById<CompoundButton>(R.id.switch_dns)?.isChecked = enabled
        }

        // 智能分流开启状态
        settingsViewModel.smartRoutingEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.clSmartRouting?.findViewById<CompoundButton>(R.id.switch_smart_routing)?.isChecked = enabled
        }
    }

    /**
     * 根据连接状态锁定/解锁所有可修改控件
     * @param locked true = 锁定（不可操作），false = 解锁（可操作）
     */
    private fun updateControlsState(locked: Boolean) {
        // 网络设置区锁定
        binding.workspaceDns.isEnabled = !locked
        binding.workspaceMeshDns.isEnabled = !locked
        binding.workspaceBypass.isEnabled = !locked
        binding.workspaceMeshAcceptDns.isEnabled = !locked
        // The row is dimmed separately because disabling the switch alone does not grey out its
        // surrounding label.
        binding.workspaceMeshAcceptDnsRow.alpha = if (locked) 0.5f else 1.0f

        // 诊断修复区锁定
        binding.workspaceRepair.isEnabled = !locked

        // Remote DNS 开关锁定
        binding.clRemoteDns?.findViewById<CompoundButton>(R.id.switch_dns)?.isEnabled = !locked
        // Same treatment as updateRemoteDnsSwitchState, which also runs after this when locking
        // comes from configurationLocked or onResume.
        binding.clRemoteDns?.alpha = if (locked) 0.5f else 1.0f

        // 智能分流开关锁定（不支持此功能时直接禁用及置灰）
        val isSmartRoutingAvailable = !locked && isSmartRoutingSupported()
        // Example: unlocked but the flag is 0, so the result is false and the row is disabled at
        // half opacity, the same as when locked.
        binding.clSmartRouting?.findViewById<CompoundButton>(R.id.switch_smart_routing)?.isEnabled = isSmartRoutingAvailable
        binding.clSmartRouting?.alpha = if (isSmartRoutingAvailable) 1.0f else 0.5f

        // 退出登录锁定（连接时不允许退出）
        binding.btnLogout?.isEnabled = !locked
        // The click handler below still shows the stop-service dialog if the button is ever
        // clicked while connected.
        binding.btnLogout?.alpha = if (locked) 0.5f else 1.0f

        // 诊断修复区：连接时半透明并显示锁定提示
        binding.workspaceRepair.alpha = if (locked) 0.5f else 1.0f
        // The hint is shown only while locked and is removed from layout otherwise.
        binding.workspaceLockedHint.visibility = if (locked) View.VISIBLE else View.GONE
    }

    /**
     * 更新 DNS 摘要展示（将当前配置汇总为一行文本）
     */
    private fun updateDnsSummary() {
        // MESH DNS 区域
        binding.workspaceMeshDnsValue.text = MeshRepository.exitDns(requireContext())

        // 远程 DNS 是否使用 UDP — 从 SharedPreferences 读取
        val prefs = requireContext().getSharedPreferences("wanflow_prefs", android.content.Context.MODE_PRIVATE)
        // A missing key counts as DoH for the remote part of the summary.
        val udp = prefs.getBoolean("workspace_dns_udp", false)
        // Example: udp false and localDoh true give "远程 DoH · 本地 DoH"; udp true and localDoh false
        // give "远程 UDP · 本地 UDP".
        val local = com.brametra.wanflow.ui.workspace.WorkspaceDns.localDoh(requireContext())
        // 同步"接受 DNS"开关状态
        binding.workspaceMeshAcceptDns.isChecked = MeshRepository.acceptDns(requireContext())
        // DNS 摘要文本：显示远程和本地 DoH/UDP 状态
        binding.workspaceDnsSummary.text =
            "远程 ${if (udp) "UDP" else "DoH"} · 本地 ${if (local) "DoH" else "UDP"}"
    }

    private fun setupClickListeners() {
        // 个人信息卡点击 — 详情页展示
        binding.include?.root?.setOnClickListener {
            // The "account" key selects which detail page WorkspaceDetailActivity shows.
            WorkspaceDetailActivity.open(requireContext(), "account")
        }

        // 应用版本点击 — 打开关于对话框
        binding.clAppVersion?.setOnClickListener {
            WorkspaceSupport.about(requireContext())
        }

        // 关于 WanFlow
        binding.workspaceSettingsAbout.setOnClickListener {
            // Same action as tapping the version row.
            WorkspaceSupport.about(requireContext())
        }

        // 诊断与修复
        binding.workspaceRepair.setOnClickListener {
            // Guarded here as well as by isEnabled, so a click while connected does nothing.
            if (!isConnected) WorkspaceSupport.repair(requireContext())
        }

        // 远程 DNS 配置 — 打开 DNS 配置弹窗，返回后刷新摘要
        binding.workspaceDns.setOnClickListener {
            // The callback runs when the dialog reports completion and redraws the summary from
            // storage.
            WorkspaceDns.show(requireContext()) {
                updateDnsSummary()
            }
        }

        // MESH DNS — 与远程 DNS 共用同一弹窗
        binding.workspaceMeshDns.setOnClickListener {
            // Same dialog with the second argument true; the same callback also refreshes the MESH
            // DNS value line.
            WorkspaceDns.show(requireContext(), true) {
                updateDnsSummary()
            }
        }

        // 绕过局域网开关 — 持久化到 SharedPreferences
        val prefs = requireContext().getSharedPreferences("wanflow_prefs", android.content.Context.MODE_PRIVATE)
        // Defaults to true when the key was never written, and is set before the listener so it is
        // not written back.
        binding.workspaceBypass.isChecked = prefs.getBoolean("workspace_bypass_lan", true)
        binding.workspaceBypass.setOnCheckedChangeListener { _, isChecked ->
            if (!isConnected) {
                // While connected the change is neither saved nor reverted on screen.
                prefs.edit().putBoolean("workspace_bypass_lan", isChecked).apply()
            }
        }

        // 接受 DNS 开关 — 断开时且状态有变化才写入 MeshRepository
        binding.workspaceMeshAcceptDns.setOnCheckedChangeListener { _, isChecked ->
            if (!isConnected && isChecked != MeshRepository.acceptDns(requireContext())) {
                // The comparison skips writes when updateDnsSummary sets the switch to the already
                // stored value.
                MeshRepository.setAcceptDns(requireContext(), isChecked)
            }
        }

        // 退出登录。连接中不允许退出（锁定 alpha 0.5 + enabled false）
        binding.btnLogout?.setOnClickListener {
            // The stop-service dialog takes priority; the logout confirmation is offered only when
            // disconnected.
            if (isConnected) {
                showStopServiceDialog()
            } else {
                showLogoutConfirmDialog()
            }
        }

        // 法律信息入口 — 打开对应页面
        binding.clAnnouncement?.setOnClickListener {
            // Titles and links are passed through openWebView to WorkspaceSupport.web unchanged.
            openWebView("最新公告", GlobalVariables.announcement_link)
        }
        binding.clServiceTerms?.setOnClickListener {
            openWebView("服务条款", GlobalVariables.tos_link)
        }
        binding.clPrivacyPolicy?.setOnClickListener {
            openWebView("隐私政策", GlobalVariables.privacy_link)
        }

        // 服务与支持 — 打开支持通道
        binding.clServiceSupport?.setOnClickListener {
            WorkspaceSupport.support(requireContext())
        }

        // 设备管理入口 — 已登录打开管理页，未登录弹出登录提示
        binding.clDeviceManagement?.setOnClickListener {
            // A null login value is treated as logged out.
            if (settingsViewModel.isLoggedIn.value != true) {
                showLoginRequiredDialog()
            } else {
                // token_type（wf_token_type）为空说明无当前功能权限
                if (GlobalVariables.wf_token_type.isEmpty()) {
                    // An empty token type shows the dialog and skips opening
                    // DeviceManagementActivity.
                    showUnsupportedFeatureDialog("当前账号未开通设备管理权限")
                    return@setOnClickListener
                }
                startActivity(Intent(requireContext(), DeviceManagementActivity::class.java))
            }
        }

        // 使用日志入口 — 打开日志详情子页
        binding.clUsageLog?.setOnClickListener {
            // The "logs" key selects the usage-log detail page.
            WorkspaceDetailActivity.open(requireContext(), "logs")
        }
    }

    /**
     * 更新登录态展示
     * 从 ViewModel 读取当前值
     */
    private fun updateLoginState() {
        // Reads current values directly because the observers may not have delivered yet; null
        // values clear the matching text.
        val nickname = settingsViewModel.userNickname.value

        // 恢复页面展示（可能 observer 尚未触发）
        binding.include?.tvUserEmail?.text = nickname
        binding.include?.tvUserEmailLabel?.text = settingsViewModel.userEmail.value
        binding.include?.tvUserType?.text = settingsViewModel.userRole.value
        // Hidden here too, matching the userRoleVisible observer, which hides the label whatever
        // value it receives.
        binding.include?.tvUserType?.visibility = View.GONE

        // 从昵称取首字母作为头像标签
        if (!nickname.isNullOrEmpty()) {
            val avatarText = nickname.first().uppercaseChar().toString()
            binding.include?.tvAvatarInitial?.text = avatarText
        }
    }

    /** 打开网页页面 */
    private fun openWebView(title: String, url: String) {
        // Every legal entry goes through this single helper.
        WorkspaceSupport.web(requireContext(), title, url)
    }

    /** 未登录弹窗提示 — 引导用户前往登陆页 */
    private fun showLoginRequiredDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("提示")
            .setMessage("请先登录")
            .setPositiveButton("去登录") { _, _ ->
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 当前功能无权限弹窗提示 */
    private fun showUnsupportedFeatureDialog(message: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    /**
     * 服务连接中点击受限操作时弹窗提示
     * 修改配置必须在服务停止后进行，引导用户先断开服务
     */
    private fun showStopServiceDialog() {
        // Shared by every path that refuses a change while connected.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("提示")
            .setMessage("请停止服务后再操作")
            .setPositiveButton("确定", null)
            .show()
    }

    /**
     * 退出登录确认弹窗
     * 确认后清除登录状态并跳转登录页
     */
    private fun showLogoutConfirmDialog() {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("退出登录？")
            .setMessage("将结束当前设备的账号会话。")
            .setPositiveButton("退出登录") { _, _ ->
                settingsViewModel.logout()
                // Runs after logout(), so the login screen opens only after the ViewModel has
                // cleared the session.
                navigateToLoginScreen()
            }
            .setNegativeButton("取消", null)
            .show()

        // "退出登录"用红色以警示操作，"取消"用蓝色
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(WorkspaceUi.red)
        // Colors are applied after show(), because getButton returns the buttons only once the
        // dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(WorkspaceUi.blue)
    }

    private fun navigateToLoginScreen() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the current task, so Back from the login screen cannot
        // return to settings.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed view hierarchy is not retained while the
        // fragment lives on.
        _binding = null
    }
}
