/*
 * Runs one connection round for two features, edge acceleration and mesh networking, and starts
 * one tunnel for whichever sides are ready. The toggles and node selection only store intent
 * through MeshRepository. connect works out which sides take part, claims VpnStateManager's
 * connection slot and prepares each side: accel runs on a background pool and mesh runs through
 * MeshRepository.prepare. Each result is checked against a per-side token and the round counter,
 * so cancel, disconnect or a new round drops late results. Once neither side is Pending, the Host
 * starts the tunnel, and the tunnel-phase observer settles the remaining state.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.utils.VpnStateManager
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 唯一的一套“连接统筹”——加速和组网哪个开了，就准备哪个，三步准备完再开**一条**统一隧道。
 *
 * 开关只记意图，连接按钮读两侧意图统一拉起。隧道能力由 [host] 提供，App 级单例：
 * 每个页面订阅 [changes] 取快照各自重算。
 */
object GatewayConnector {

    /** 由 Activity 提供的隧道能力。 */
    interface Host {
        /** 统一拉起隧道。返回 null 表示已受理，字符串为立即失败原因。 */
        fun startTunnel(accel: Boolean, mesh: Boolean): String?
        /** 按两侧当前生效状态重载隧道。返回 null 表示成功，字符串为失败原因。 */
        fun reloadTunnel(accel: Boolean, mesh: Boolean): String?
        /** 停止隧道。 */
        fun stopTunnel()
    }

    /**
     * Background results are posted back through this handler, because notifyChange sets
     * LiveData.value, which must be called on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The accel preparation runs its blocking HTTP calls here, one submitted task per prepare.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()

    /** 任意状态变化的单一信号，页面 ViewModel 订阅后取快照重建自己的 UiState。 */
    val changes = MutableLiveData(0)

    /**
     * While this is null, a finished round fails with a "not ready" message, and reload and
     * disconnect skip the tunnel call.
     */
    var host: Host? = null

    /** 发起连接请求的回调，由外部注册。 */
    var connectRequest: (() -> Unit)? = null

    // 以下为“实际生效的连接意图”——隧道拉起时才与开关意图对齐。
    var accelActive = false
        /**
         * Set from the Ready sides once startTunnel accepts, or set true after a successful
         * single-side retry. Cleared at each connect, on reset, and when the phase settles at OFF
         * with nothing pending.
         */
        private set
    var meshActive = false
        private set

    /** 最近一次连接失败原因；下一次连接开始即清空。 */
    var tunnelError: String? = null
        /**
         * Set when startTunnel or reloadTunnel returns a reason, or when no host is set. Cleared
         * by connect, disconnect and reset.
         */
        private set

    /** 隧道启动已交给 [Host]，等待隧道状态落定（15 秒兜底）。 */
    var starting = false
        /**
         * True from an accepted startTunnel until the phase leaves OFF or the 15-second fallback
         * fires. It also feeds locked.
         */
        private set

    /** 整轮连接的准备阶段；step 为三步准备中的序号。 */
    enum class Stage(val title: String, val step: Int?) {
        /**
         * Declaration order matters, because advance compares ordinals so the stage only moves
         * forward. A round without accel starts at CONFIG, step 2.
         */
        DEVICE("检查设备信息", 1),
        CONFIG("检查配置信息", 2),
        RULES("校验配置规则", 3),
        STARTING("正在建立连接", null);

        companion object {
            /**
             * Counts the numbered stages; STARTING has no step.
             */
            const val STEP_COUNT = 3
        }
    }

    /** 单侧准备结果。 */
    sealed class Outcome {
        /**
         * Pending means a prepare of the current token is still running.
         */
        object Pending : Outcome()
        object Ready : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * Null while idle. Set by connect, moved forward by advance, set to STARTING after the tunnel
     * start is accepted, and cleared by invalidate, failures and syncTunnelPhase.
     */
    var stage: Stage? = null
        private set

    /**
     * True from connect until both sides conclude or the round is invalidated.
     */
    var connecting = false
        private set

    /**
     * Bumped by each round and by invalidate. Asynchronous and delayed callbacks compare the round
     * they captured against it.
     */
    private var generation = 0

    // 每侧准备的凭据：作废或新一轮开始后，晚到的结果按凭据丢弃。
    private var accelToken = 0
    /**
     * Each prepare takes the next value. A result whose captured token no longer matches is
     * ignored.
     */
    private var meshToken = 0

    // 连接期间每侧的准备结果：null = 未尝试(关闭/不可用)，Pending = 准备中，Ready/Failed = 结论。
    // 连接期间 Ready 是“就绪待起隧道”的中间态；起隧道时收回为 null。
    var accelOutcome: Outcome? = null
        /**
         * Retries never hold Ready, because a successful retry returns straight to null.
         */
        private set

    var meshOutcome: Outcome? = null
        private set

    // —— 意图门控 ——

    fun accelWanted(c: Context) = MeshRepository.edgeEnabled(c)

    /**
     * accelWanted and meshWanted read the stored toggles only, not availability.
     */
    fun meshWanted(c: Context) = MeshRepository.enabled(c)

    /**
     * Needs both a login token and a chosen server; either empty string makes accel unavailable.
     */
    fun accelAvailable() = GlobalVariables.wf_token.isNotEmpty() && GlobalVariables.wf_selectServerID.isNotEmpty()

    fun meshAvailable(c: Context) = MeshRepository.selected(c) != null

    /** 组网开着且所选节点带出口时，边缘加速不可用。 */
    fun accelBlockedByExit(c: Context) = meshWanted(c) && meshAvailable(c) && MeshRepository.exit(c) != null

    // 预测连接这一轮两侧实际会不会有动作。
    fun effectiveAccel(c: Context) =
        accelWanted(c) && accelAvailable() && !accelBlockedByExit(c)

    /**
     * Example: accel wanted and available, and mesh wanted with a selected node that has an exit.
     * Then effectiveAccel is false and effectiveMesh is true, so only mesh prepares.
     */
    fun effectiveMesh(c: Context) = meshWanted(c) && meshAvailable(c)

    /**
     * Matches the early return in connect.
     */
    fun canConnect(c: Context) = effectiveAccel(c) || effectiveMesh(c)

    /**
     * locked below refuses intent changes while a round runs, a start is pending, the phase is not
     * OFF, or VpnStateManager holds its configuration lock.
     */
    val phase: VpnStateManager.TunnelPhase
        get() = VpnStateManager.phase

    val locked: Boolean
        get() = connecting || starting || phase != VpnStateManager.TunnelPhase.OFF
            || VpnStateManager.isConfigurationLocked

    // —— 开关 / 目标选择（只记意图，连接钮才是启停入口）——

    fun setAccelWanted(c: Context, on: Boolean) {
        // Turning accel on is refused while the mesh side holds an exit; turning it off goes
        // through whenever the state is unlocked.
        if (locked || (on && accelBlockedByExit(c))) {
            notifyChange() // 静默拒绝也要回弹开关（把输入框拧回当前真实态）
            return
        }
        // Drops any stale Failed badge for this side.
        accelOutcome = null
        MeshRepository.setEdgeEnabled(c, on)
    }

    fun setMeshWanted(c: Context, on: Boolean) {
        if (locked) {
            notifyChange()
            return
        }
        // 组网接管出口时关闭边缘加速，两者互斥。
        if (on && MeshRepository.exit(c) != null && accelWanted(c)) {
            // Accel's intent is switched off before mesh turns on, so both are never wanted
            // together when an exit exists.
            MeshRepository.setEdgeEnabled(c, false)
            accelOutcome = null
        }
        meshOutcome = null
        MeshRepository.setEnabled(c, on)
    }

    /** 点节点 = 选作访问目标（只记意图，连接钮才生效）。 */
    fun selectMesh(c: Context, order: Int) {
        if (locked) {
            notifyChange()
            return
        }
        // Same exclusion as setMeshWanted, but it checks the exit of the node being chosen, and
        // only when mesh is already wanted.
        if (meshWanted(c) && accelWanted(c) && MeshRepository.exitFor(c, order) != null) {
            MeshRepository.setEdgeEnabled(c, false)
            accelOutcome = null
        }
        MeshRepository.select(c, order)
    }

    /** 这次选择是否会因所选节点带出口而关闭边缘加速。 */
    fun meshSelectionNeedsExitConfirm(c: Context, order: Int): Boolean =
        meshWanted(c) && accelWanted(c) && MeshRepository.exitFor(c, order) != null

    /** 开组网是否会因接管出口而关闭边缘加速。 */
    fun meshOnNeedsExitConfirm(c: Context): Boolean =
        !meshWanted(c) && MeshRepository.exit(c) != null && accelWanted(c)

    // —— 连接 / 断开 ——

    fun connect(c: Context) {
        // No new round while preparing, while waiting for the tunnel, or while the phase is not
        // OFF.
        if (connecting || starting || phase != VpnStateManager.TunnelPhase.OFF) return
        val accel = effectiveAccel(c)
        val mesh = effectiveMesh(c)
        // The participating sides are decided once here; later toggles are refused by locked until
        // the round ends.
        if (!accel && !mesh) return
        // 同一时刻只放行一轮连接。
        if (!VpnStateManager.beginConnection()) return

        // Every callback of this round carries this value.
        val round = ++generation
        accelActive = false
        meshActive = false
        tunnelError = null
        connecting = true
        // The device check is accel's first step, so only rounds with accel show DEVICE.
        stage = if (accel) Stage.DEVICE else Stage.CONFIG
        accelOutcome = if (accel) Outcome.Pending else null
        meshOutcome = if (mesh) Outcome.Pending else null
        notifyChange()

        // Background work keeps the application context rather than the caller's.
        val app = c.applicationContext
        // Both sides start before either can conclude; finishRoundIfComplete waits until neither
        // is Pending.
        if (accel) runAccelPrepare(app, round)
        if (mesh) runMeshPrepare(app, round)
    }

    /** 连接准备期间取消——把这一轮作废，连接中的提示消失。 */
    fun cancel() {
        // invalidate runs before the slot is released, so results arriving after the release are
        // already stale.
        if (!connecting) return
        invalidate()
        VpnStateManager.finishConnectionAttempt()
        notifyChange()
    }

    fun disconnect() {
        // The phase is set to DISCONNECTING before stopTunnel, so observers see the stop in
        // progress.
        invalidate()
        tunnelError = null
        // 准备阶段的凭据已被 invalidate 作废，晚到的准备结果都会被丢弃，不会再次拉起隧道。
        VpnStateManager.phase = VpnStateManager.TunnelPhase.DISCONNECTING
        notifyChange()
        // With no host nothing is stopped; the fallback below can still reset the phase.
        host?.stopTunnel()

        // 兜底：10 秒后仍停在 DISCONNECTING 且 VPN 已不在运行，则置为 OFF。
        main.postDelayed({
            // Acts only if no other code has moved the phase and the VPN has stopped; otherwise
            // the phase stays as it is.
            if (phase == VpnStateManager.TunnelPhase.DISCONNECTING &&
                !VpnStateManager.isVpnRunning) {
                VpnStateManager.phase = VpnStateManager.TunnelPhase.OFF
            }
        }, 10_000L)
    }

    /** 完全复位连接状态，两侧生效标记一并清零。 */
    fun reset() {
        // A round still preparing holds the slot taken by beginConnection.
        if (connecting) VpnStateManager.finishConnectionAttempt()
        // Unlike disconnect, the tunnel phase is left untouched here.
        invalidate()
        accelActive = false
        meshActive = false
        tunnelError = null
        notifyChange()
    }

    // 只清失败态，不作废进行中的准备。
    fun clearAccelFailure() {
        // Pending and Ready are left alone, so an in-flight prepare keeps its token and still
        // lands.
        if (accelOutcome is Outcome.Failed) { accelOutcome = null; notifyChange() }
    }

    fun clearMeshFailure() {
        if (meshOutcome is Outcome.Failed) { meshOutcome = null; notifyChange() }
    }

    /** 隧道运行中的单侧重试：只重新准备该侧，成功后重载隧道。 */
    fun retryAccel(c: Context) {
        // Allowed only while the tunnel is ON or CONNECTING with no round running. round=null
        // keeps the stage unchanged, and a success reloads the tunnel.
        if (!tunnelRunning || connecting || starting || !effectiveAccel(c)) return
        runAccelPrepare(c.applicationContext, null)
    }

    fun retryMesh(c: Context) {
        if (!tunnelRunning || connecting || starting || !effectiveMesh(c)) return
        runMeshPrepare(c.applicationContext, null)
    }

    private val tunnelRunning: Boolean
        get() = phase == VpnStateManager.TunnelPhase.ON || phase == VpnStateManager.TunnelPhase.CONNECTING

    // ——— 内部流水线 ———

    private fun notifyChange() {
        // Only the change matters to observers, not the number; a null value counts as 0.
        changes.value = (changes.value ?: 0) + 1
    }

    private fun post(block: () -> Unit) = main.post { block() }

    /**
     * 加速准备：设备校验 → 节点详情 → 流规/SaaS 分流策略，在后台线程执行。
     * 进行中取消靠 token 丢弃：结果回来时 token 已不是自己，整链静默作废。round=null 表示单侧重试，
     * 不计入连接轮次。
     */
    private fun runAccelPrepare(c: Context, round: Int?) {
        // A new token also voids an earlier accel prepare, including a retry still in flight.
        val prepareToken = ++accelToken
        accelOutcome = Outcome.Pending
        notifyChange()
        // Captured so myTurn can tell whether the account or the chosen exit changed while
        // requests ran.
        val uid = GlobalVariables.wf_uid
        val token = GlobalVariables.wf_token
        val exitID = GlobalVariables.wf_selectServerID

        /** 仍是自己这一轮，且账号与所选出口未变。 */
        fun myTurn(): Boolean = prepareToken == accelToken &&
            GlobalVariables.wf_uid == uid && GlobalVariables.wf_token == token &&
            GlobalVariables.wf_selectServerID == exitID

        // Both early failures conclude synchronously on the caller's thread, without any network
        // call.
        if (!accelAvailable()) {
            runAccelPrepareDone(prepareToken, round, "请选择可用的边缘加速服务"); return
        }
        // 未完成实名认证不起边缘加速。
        if (!GlobalVariables.wf_face_verified) {
            runAccelPrepareDone(prepareToken, round, "请先在账号信息中完成实名认证，再连接边缘加速"); return
        }
        // Ignored for retries and stale rounds.
        advance(round, Stage.DEVICE)
        io.execute {
            try {
                checkDevice(token)
                // When only the account or exit changed, the token still matches, so the
                // cancellation is recorded as a Failed outcome rather than dropped.
                if (!myTurn()) { post { runAccelPrepareDone(prepareToken, round, "连接准备已取消") }; return@execute }
                post { advance(round, Stage.CONFIG) }
                val node = fetchNode(token, exitID)
                if (!myTurn()) { post { runAccelPrepareDone(prepareToken, round, "连接准备已取消") }; return@execute }
                post { advance(round, Stage.RULES) }
                // Site mode always loads templates. Otherwise a stored 0 selects template flow
                // rules and any other value loads SaaS rules.
                val prefs = c.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                val saasOnly = prefs.getInt("wf_saas_rule_only", 0)
                var flowText = ""
                var saasText = ""
                var templates: List<RuleTemplates.Template>? = null
                if (node.isSiteMode || saasOnly == 0) {
                    val loaded = WorkspaceRules.loadTemplate(
                        GlobalVariables.wf_api_offical, token, GlobalVariables.wf_uid,
                        GlobalVariables.wf_uuid, node.isSiteMode, GlobalVariables.wf_selectRulePackageID
                    )
                    templates = loaded.first
                    flowText = loaded.second
                } else {
                    // Stored as "|"-separated IDs with blanks dropped; for example "a||b|" becomes
                    // {a, b}.
                    val unselected = (prefs.getString("unselectedSaaSRules", "") ?: "")
                        .split("|").filter { it.isNotBlank() }.toSet()
                    saasText = WorkspaceRules.load(GlobalVariables.wf_api_offical, token, node.saasId, unselected)
                }
                // A last check on the main thread before anything is written to GlobalVariables.
                post {
                    if (!myTurn()) { runAccelPrepareDone(prepareToken, round, "连接准备已取消"); return@post }
                    // The writes go into activating, so they run only after the token check in
                    // runAccelPrepareDone.
                    runAccelPrepareDone(prepareToken, round, null) {
                        GlobalVariables.currentNodeInfo = node
                        GlobalVariables.wf_selectServerType = node.type
                        GlobalVariables.wf_ProxyisSite = node.isSiteMode
                        GlobalVariables.wf_AppMatch = node.appMatch
                        GlobalVariables.wf_selectSaaSID = node.saasId
                        // Follows the same branch choice as the loading step above, so each text
                        // goes to the global it was loaded for.
                        if (node.isSiteMode) {
                            GlobalVariables.wf_site_content_flow = flowText
                        } else if (saasOnly == 0) {
                            templates?.let { RuleTemplates.loaded(c, it) }
                            GlobalVariables.wf_content_flow = flowText
                        } else {
                            GlobalVariables.wf_saas_rules = saasText
                        }
                    }
                }
            } catch (e: WorkspaceHttp.Failure) {
                // A Failure carries its own text, and an IOException is mapped by
                // WorkspaceHttp.transport, whose first element is the text. Other exceptions,
                // including the check and error calls below, use their message or a generic
                // fallback.
                post { runAccelPrepareDone(prepareToken, round, e.message!!) }
            } catch (e: IOException) {
                post { runAccelPrepareDone(prepareToken, round, WorkspaceHttp.transport(e).first) }
            } catch (e: Exception) {
                post { runAccelPrepareDone(prepareToken, round, e.message ?: "请求未完成，请重试并查看运行日志") }
            }
        }
    }

    /**
     * @param activating 准备成功时执行的写入——只在 token 校验通过之后执行，晚到的旧任务不会写入。
     */
    private fun runAccelPrepareDone(prepareToken: Int, round: Int?, failure: String?, activating: (() -> Unit)? = null) {
        // A stale token returns before any outcome, flag or notification is written.
        if (prepareToken != accelToken) return // 已作废（取消/新一轮），结果静默丢弃、不写任何状态
        if (failure != null) {
            accelOutcome = Outcome.Failed(failure)
        } else {
            activating?.invoke()
            // Inside a round, Ready waits for the round to finish. For a retry, the side goes back
            // to null, is marked active and the tunnel reloads.
            accelOutcome = if (round == null) null else Outcome.Ready
            if (round == null) {
                accelActive = true
                reload() // 单侧重试：用本轮就绪的配置重载隧道
            }
        }
        // Rounds notify through finishRoundIfComplete, which always notifies.
        if (round != null) finishRoundIfComplete(round) else notifyChange()
    }

    /** 设备校验：设备须为在线状态，且登录设备数未达上限。 */
    private fun checkDevice(auth: String) {
        // Identifies the device and session to the check endpoint; the auth token goes separately
        // in the header.
        val body = JSONObject()
            .put("uuid", GlobalVariables.wf_uuid)
            .put("token", GlobalVariables.wf_session)
            .put("user_id", GlobalVariables.wf_uid)
            .put("os", GlobalVariables.wf_os)
            .put("name", GlobalVariables.wf_devicename)
        val json = WorkspaceHttp.execute(
            "app/devices/check",
            Request.Builder()
                .url(GlobalVariables.wf_api_offical + "app/devices/check")
                .header("Authorization", auth)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        )
        // check throws IllegalStateException with this text, which the generic catch turns into
        // the failure message.
        check(json.optJSONObject("data")?.optString("status") == "active") { "当前设备已离线，请重新登录" }
        // A max of 0 means no limit. With a max of 3, cur_count 2 passes and cur_count 3 fails.
        check(
            GlobalVariables.wf_user_max_count == 0 ||
                json.optInt("cur_count") < GlobalVariables.wf_user_max_count
        ) { "登录设备已达上限，请在登录设备中管理" }
    }

    /** 拉取所选出口的节点详情。 */
    private fun fetchNode(auth: String, exit: String): NodeInfo {
        // The chosen exit ID is part of the request path.
        val path = "app/node/info/$exit"
        val data = WorkspaceHttp.execute(
            path,
            Request.Builder()
                .url(GlobalVariables.wf_api_offical + path)
                .header("Authorization", auth)
                .build()
        ).optJSONObject("data") ?: error("此出口已不属于所选服务，请刷新后重试")
        // A response without a data object has already failed through error above.
        return NodeInfo.fromJson(data)
    }

    /** 组网准备；round=null 为单侧重试，不计入连接轮次。 */
    private fun runMeshPrepare(c: Context, round: Int?) {
        // Same token scheme as accel. Mesh stages are not advanced, because the shared stage
        // follows accel's steps.
        val prepareToken = ++meshToken
        meshOutcome = Outcome.Pending
        notifyChange()
        // On failure, MeshRepository.lastError takes precedence over the callback's message when
        // it is non-null.
        MeshRepository.prepare(c) { fail ->
            if (prepareToken != meshToken) return@prepare // 已作废，结果静默丢弃
            if (fail == null) {
                meshOutcome = if (round == null) null else Outcome.Ready
                if (round == null) {
                    meshActive = true
                    reload()
                }
            } else {
                meshOutcome = Outcome.Failed(MeshRepository.lastError ?: fail)
            }
            if (round != null) finishRoundIfComplete(round) else notifyChange()
        }
    }

    /** 按两侧当前生效状态重载隧道，失败原因记入 tunnelError。 */
    private fun reload() {
        // Only a failure is recorded; a successful reload leaves an earlier tunnelError in place.
        host?.let { h -> h.reloadTunnel(accelActive, meshActive)?.let { tunnelError = it } }
    }

    private fun finishRoundIfComplete(round: Int) {
        // A stale or cancelled round still notifies, so the UI picks up the side's outcome.
        if (round != generation || !connecting) return notifyChange()
        // A null outcome, meaning the side was not attempted, counts as concluded.
        if (accelOutcome == Outcome.Pending || meshOutcome == Outcome.Pending) return notifyChange()

        connecting = false
        // Example: accel Ready and mesh Failed. The tunnel starts with accel only, and mesh's
        // Failed stays visible.
        val accel = accelOutcome == Outcome.Ready
        val mesh = meshOutcome == Outcome.Ready
        // 起隧道时就绪标记收回为 null。
        if (accel) accelOutcome = null
        if (mesh) meshOutcome = null

        // Neither side is ready: the slot is released and each Failed outcome is kept for display.
        if (!accel && !mesh) {
            stage = null
            VpnStateManager.finishConnectionAttempt()
            notifyChange()
            return
        }
        val host = this.host
        // A returned string is an immediate failure; null means the start was accepted.
        val err = if (host == null) "连接服务未就绪，请重试" else host.startTunnel(accel, mesh)
        if (err != null) {
            tunnelError = err
            stage = null
            VpnStateManager.finishConnectionAttempt()
            notifyChange()
            return
        }
        // 隧道启动已受理，结论由 VpnStateManager 认领；15 秒兜底防状态永不落定。
        accelActive = accel
        meshActive = mesh
        starting = true
        stage = Stage.STARTING
        notifyChange()
        // The fallback for a newer round ignores this one. If the phase is still OFF after 15
        // seconds, the slot is released.
        main.postDelayed({
            if (round != generation) return@postDelayed
            starting = false
            // 隧道仍未起来则结束这一轮。
            if (phase == VpnStateManager.TunnelPhase.OFF) {
                stage = null
                VpnStateManager.finishConnectionAttempt()
            }
            notifyChange()
        }, 15_000L)
    }

    private fun advance(round: Int?, next: Stage) {
        // Example: once at RULES, a late advance(CONFIG) is ignored.
        if (round == null || round != generation || !connecting) return
        val cur = stage
        if (cur == null || cur.ordinal < next.ordinal) {
            stage = next
            notifyChange()
        }
    }

    private fun invalidate() {
        // Neither the connection slot nor the active flags are touched here; callers handle those.
        generation++
        accelToken++
        meshToken++
        connecting = false
        starting = false
        stage = null
        accelOutcome = null
        meshOutcome = null
    }

    /**
     * Runs on every tunnel-phase change and reconciles the local fields with it.
     */
    private fun syncTunnelPhase(phase: VpnStateManager.TunnelPhase) {
        // 隧道离开 OFF 即表示启动已有结论。
        if (phase != VpnStateManager.TunnelPhase.OFF) starting = false
        // 隧道接通、断开中或空闲时清除阶段，待机里不画三步。
        if (phase == VpnStateManager.TunnelPhase.ON ||
            phase == VpnStateManager.TunnelPhase.DISCONNECTING ||
            (phase == VpnStateManager.TunnelPhase.OFF && !connecting && !starting)) {
            stage = null
        }
        // OFF with no round or start pending means the tunnel is down, so neither side stays
        // active.
        if (phase == VpnStateManager.TunnelPhase.OFF && !connecting && !starting) {
            accelActive = false
            meshActive = false
        }
        notifyChange()
    }

    init {
        // Registered when the object is first used, and kept for the life of the process.
        VpnStateManager.tunnelPhase.observeForever { syncTunnelPhase(it!!) }
    }
}
