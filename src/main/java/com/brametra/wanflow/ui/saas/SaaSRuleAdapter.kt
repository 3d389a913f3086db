/*
 * Binds a list of SaaS rule items to recycled rows that show the category name, a whitelist or
 * blacklist label with the rule name, an icon loaded through Glide and an on/off switch. Each bind
 * first sets the switch silently from the item, then attaches a fresh listener. When the user
 * toggles, the listener writes isSelected back into the item and passes the item and new state to
 * the callback.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brametra.wanflow.R

/**
 * The rules list is read by position on every bind and never modified here, so any change to it
 * must be followed by the usual RecyclerView notify call from the caller.
 */
class SaaSRuleAdapter(
    private val context: Context,
    private val rules: List<SaaSRuleItem>,
    private val onSwitchChanged: (SaaSRuleItem, Boolean) -> Unit
) : RecyclerView.Adapter<SaaSRuleAdapter.RuleViewHolder>() {

    /**
     * Views are looked up once per inflated row and reused across binds; the non-null types mean a
     * missing id in item_saas_rule throws when the holder is built.
     */
    inner class RuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameLabel: TextView = itemView.findViewById(R.id.tv_rule_name)
        val typeLabel: TextView = itemView.findViewById(R.id.tv_rule_type)
        val iconImageView: ImageView = itemView.findViewById(R.id.iv_rule_icon)
        val toggleSwitch: SwitchCompat = itemView.findViewById(R.id.switch_rule)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_saas_rule, parent, false)
        return RuleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        val rule = rules[position]

        holder.nameLabel.text = rule.categoryName

        // Switch state: use isSelected for user toggle, disable if ruleBlack==1
        holder.toggleSwitch.setOnCheckedChangeListener(null)
        // Clearing the listener first matters on a recycled row: setting isChecked would otherwise
        // fire the previous rule's listener, flipping that rule's isSelected and calling
        // onSwitchChanged for it.
        holder.toggleSwitch.isChecked = rule.isSelected
        // A disabled switch still shows the stored isSelected value, but the user cannot change
        // it.
        holder.toggleSwitch.isEnabled = rule.ruleBlack != 1

        // Type label: ruleBlack==0 → 白名单, otherwise → 黑名单
        val typeText = if (rule.ruleBlack == 0) "白名单 | ${rule.ruleName}" else "黑名单 | ${rule.ruleName}"
        holder.typeLabel.text = typeText

        // Load rule icon
        if (rule.visible == 1) {
            if (rule.ruleImage.isNotEmpty()) {
                Glide.with(context)
                    .load(rule.ruleImage)
                    .placeholder(R.drawable.wanflow_icon_main)
                    .error(R.drawable.wanflow_icon_main)
                    .into(holder.iconImageView)
            } else {
                // A load still pending from the row's earlier rule would overwrite the default.
                Glide.with(context).clear(holder.iconImageView)
                holder.iconImageView.setImageResource(R.drawable.wanflow_icon_main)
            }
        } else {
            Glide.with(context).clear(holder.iconImageView)
            holder.iconImageView.setImageResource(R.drawable.wanflow_icon_main)
        }

        // Switch change listener — updates local isSelected and notifies the caller
        holder.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            rule.isSelected = isChecked
            // Each bind replaces the listener, so only the rule currently shown in the row is
            // updated, and the callback receives the item already carrying the new value.
            onSwitchChanged(rule, isChecked)
        }
    }

    override fun getItemCount(): Int = rules.size
}
