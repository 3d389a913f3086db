/*
 * Draws a rounded progress track whose translucent fill covers `fraction` of the width, with a
 * spinner, stage title, step counter and cancel button laid out on top. showConnecting,
 * showDisconnecting and finishDisconnect all move fraction through animateTo, which cancels any
 * running animation and starts from the current fraction, so the bar continues smoothly between
 * calls. showingDisconnect makes repeated showDisconnecting calls no-ops. It is cleared by
 * showConnecting, reset, or the completed end of finishDisconnect. Detaching or reset stops the
 * animator, and a cancelled finishDisconnect never runs its callback.
 */
package com.brametra.wanflow.ui.workspace

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 连接 / 断开过程条。
 *
 * 形态：至少 48dp 高的圆角横长条，左侧小转圈 + 阶段文案（+ `2/3`），右侧「取消」；
 * 前景为半透明品牌蓝，从左向右铺开表示进度。
 *
 * 两条过程的动画策略不同：
 * - 连接：推到当前阶段的锚点比例（(step - 0.5) / 3），到位后停；
 *   下一个阶段事件到达再推到下一锚点（百分比是 UI 装饰，不影响连接状态机）；
 * - 断开：从满条缓慢回落到 12%，真实事件到达时再收尾走向 0。
 */
class ConnectProgressView @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null
) : LinearLayout(c, attrs) {

    /**
     * While true, the next showConnecting treats itself as a first appearance and restarts the
     * fill from zero.
     */
    var showingDisconnect = false
        private set
    var onCancel: (() -> Unit)? = null

    private val blue = WorkspaceUi.blue
    private val radius = dp(11f)
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE6ECF9.toInt() }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue; alpha = 40 }
    /**
     * The clip path and rect are reused and rebuilt on every onDraw rather than allocated per
     * frame.
     */
    private val clip = Path()
    private val rect = RectF()

    private val spinner = ProgressBar(c).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(blue)
    }
    private val title = TextView(c).apply {
        textSize = 15f
        setTextColor(blue)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
    }
    private val step = TextView(c).apply {
        textSize = 12f
        setTextColor(blue)
        alpha = 0.65f
        includeFontPadding = false
    }
    private val cancel = TextView(c).apply {
        text = "取消"
        textSize = 13f
        setTextColor(blue)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.CENTER
        minWidth = dp(44f).toInt()
        minHeight = dp(44f).toInt()
        isClickable = true
        isFocusable = true
    }

    private var animator: ValueAnimator? = null
    /**
     * Share of the width that is filled, from 0 to 1. Animator updates, showDisconnecting and
     * reset write it, and onDraw reads it.
     */
    private var fraction = 0f

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A LinearLayout with no background skips its own onDraw by default, so without this
        // neither the track nor the fill would be painted.
        setWillNotDraw(false)
        minimumHeight = dp(48f).toInt()
        setPadding(dp(14f).toInt(), 0, dp(6f).toInt(), 0)

        val dotSize = dp(20f).toInt()
        addView(spinner, LayoutParams(dotSize, dotSize).apply {
            marginEnd = dp(8f).toInt()
        })
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(8f).toInt()
        })
        addView(step, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The zero-width weight-1 spacer takes the leftover width and pushes cancel to the right
        // edge.
        addView(View(c), LayoutParams(0, 1, 1f)) // 弹性占位
        addView(cancel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        cancel.setOnClickListener { if (it.isEnabled) onCancel?.invoke() }
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density

    /** 连接阶段：标题取阶段文案；有步骤时以 step/3 展示当前步。 */
    fun showConnecting(stage: GatewayConnector.Stage, canCancel: Boolean) {
        // If the view was hidden or showing a disconnect, the fill restarts from 0 instead of
        // continuing from the old fraction.
        val firstAppearance = showingDisconnect || visibility != VISIBLE
        showingDisconnect = false
        title.text = stage.title
        step.visibility = if (stage.step != null) VISIBLE else GONE
        step.text = stage.step?.let { "$it/${GatewayConnector.Stage.STEP_COUNT}" } ?: ""
        cancel.visibility = VISIBLE
        cancel.isEnabled = canCancel
        cancel.alpha = if (canCancel) 1f else 0.45f
        // Each step aims at the middle of its segment: if STEP_COUNT is 3, step 2 gives 1.5 / 3 =
        // 0.5 of the width. A stage without a step fills the whole bar.
        val target = stage.step?.let { (it - 0.5f) / GatewayConnector.Stage.STEP_COUNT } ?: 1f
        contentDescription = stage.step?.let { "正在连接，${stage.title}，第${it}步，共${GatewayConnector.Stage.STEP_COUNT}步" }
            ?: "正在连接，${stage.title}"
        if (firstAppearance) {
            animator?.cancel()
            fraction = 0f
        }
        animateTo(target, 350L, AccelerateDecelerateInterpolator())
    }

    /** 断开：从满条缓慢回落，给出移动感的兜底动画。 */
    fun showDisconnecting() {
        if (showingDisconnect) return
        showingDisconnect = true
        title.text = "正在断开连接"
        step.visibility = GONE
        cancel.visibility = GONE
        contentDescription = "正在断开连接"
        animator?.cancel()
        // The bar jumps to full at once, then eases down to 0.12 over 1600 ms.
        fraction = 1.0f
        invalidate()
        animateTo(0.12f, 1600L, DecelerateInterpolator())
    }

    /** 断开完成：条快速走向消失（300ms 收尾），再交给调用方切状态。 */
    fun finishDisconnect(onEnd: () -> Unit) {
        // This starts from whatever fraction is current. If showConnecting, reset or detaching
        // cancels it within the 300 ms, onEnd is skipped and showingDisconnect is not cleared
        // here.
        animateTo(0f, 300L, AccelerateInterpolator()) {
            showingDisconnect = false
            onEnd()
        }
    }

    /**
     * Only the animation state is reset; texts, visibility and the cancel state stay as they were.
     */
    fun reset() {
        animator?.cancel()
        animator = null
        showingDisconnect = false
        fraction = 0f
        invalidate()
    }

    private fun animateTo(
        target: Float,
        duration: Long,
        interpolator: TimeInterpolator,
        end: (() -> Unit)? = null
    ) {
        // Cancelling first stops the old update listener from also writing fraction, and it
        // suppresses the old end callback.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener {
                fraction = it.animatedValue as Float
                invalidate()
            }
            if (end != null) {
                addListener(object : AnimatorListenerAdapter() {
                    // A cancelled Animator calls onAnimationCancel and then onAnimationEnd, so
                    // this flag keeps end from running for a superseded animation.
                    var cancelled = false
                    override fun onAnimationCancel(animation: Animator) { cancelled = true }
                    override fun onAnimationEnd(animation: Animator) {
                        if (!cancelled) end()
                    }
                })
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawRect(rect, basePaint)
        // The fill width is width times fraction, for example 150 px on a 300 px bar at 0.5. The
        // round-rect clip keeps its left corners rounded.
        canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), fillPaint)
        canvas.restore()
        super.onDraw(canvas) // 子视图（圈、文字、按钮）在底色之上
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        const val TAIL_DURATION = 0.3
    }
}
