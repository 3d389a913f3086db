package com.brametra.wanflow.ui.saas

/** One rule of the selected SaaS service, as SaaSRuleAdapter shows it. */
data class SaaSRuleItem(
    val id: String,
    val categoryName: String,
    val ruleName: String,
    val ruleImage: String,
    val visible: Int,
    val ruleBlack: Int,
    var isSelected: Boolean,
)
