package com.brametra.wanflow.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * 「服务带宽」条形图（逐条绘制的轻量 View），组件本身只吃数值不含任何业务依赖。
 *
 * 展示约定：
 * - 所有样本按顺序排满整个宽度，重采样至至多 [BUCKETS] 根等宽柱，
 *   每根取该段内的**峰值**，按段取峰不丢尖峰；
 * - 每根柱至少保留 2px 高度，数值为 0 时也显示一条低基线。
 */
internal class UsageBars(c: Context) : View(c) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8BA7CC.toInt()
    }

    /** 喂入样本数值，按顺序绘制。 */
    var values: List<Double> = emptyList()
        set(value) { field = value; contentDescription = "服务带宽图表，共 ${value.size} 个采样点"; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        // Ceiling division keeps the bar count at most BUCKETS. For example, 100 samples give
        // samplesPerBar = 3, so 34 bars; 48 or fewer samples give one bar each.
        val samplesPerBar = ((values.size + BUCKETS - 1) / BUCKETS).coerceAtLeast(1)
        val bars = values.chunked(samplesPerBar).map { it.maxOrNull() ?: 0.0 }
        // The floor of 1.0 avoids dividing by zero when all samples are 0. Peaks below 1 are
        // scaled against 1, not against themselves.
        val max = bars.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        val barWidth = width.toFloat() / bars.size
        // 横向间隙至多 3dp，且不超过柱宽的 30%
        val gap = min(3 * context.resources.displayMetrics.density, barWidth * 0.3f)
        bars.forEachIndexed { index, peak ->
            val barHeight = (peak / max * height).toFloat().coerceAtLeast(2f)
            val barLeft = index * barWidth
            canvas.drawRoundRect(
                barLeft, height - barHeight, barLeft + barWidth - gap, height.toFloat(),
                3f, 3f, paint
            )
        }
    }

    companion object {
        /** 目标柱数上限。 */
        private const val BUCKETS = 48
    }
}
