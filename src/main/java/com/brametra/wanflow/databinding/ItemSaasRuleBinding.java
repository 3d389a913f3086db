/*
 * Binds the card layout for one rule item to four typed fields: an icon, a name, a type label and
 * an on-off switch. Both inflate methods create the tree and pass it to bind. Bind finds the four
 * views in order and only then calls the private constructor, so a binding never holds a null
 * view.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class ItemSaasRuleBinding implements ViewBinding {
  /**
   * The card at the top of the item layout; bind casts the given view to CardView, so the layout
   * must start with one.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivRuleIcon;

  @NonNull
  public final SwitchCompat switchRule;

  @NonNull
  public final TextView tvRuleName;

  @NonNull
  public final TextView tvRuleType;

  private ItemSaasRuleBinding(@NonNull CardView rootView, @NonNull ImageView ivRuleIcon,
      @NonNull SwitchCompat switchRule, @NonNull TextView tvRuleName, @NonNull TextView tvRuleType) {
    this.rootView = rootView;
    this.ivRuleIcon = ivRuleIcon;
    this.switchRule = switchRule;
    this.tvRuleName = tvRuleName;
    this.tvRuleType = tvRuleType;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSaasRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSaasRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_saas_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSaasRuleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_rule_icon;
      ImageView ivRuleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRuleIcon == null) {
        break missingId;
      }

      id = R.id.switch_rule;
      SwitchCompat switchRule = ViewBindings.findChildViewById(rootView, id);
      if (switchRule == null) {
        break missingId;
      }

      id = R.id.tv_rule_name;
      TextView tvRuleName = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleName == null) {
        break missingId;
      }

      id = R.id.tv_rule_type;
      TextView tvRuleType = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleType == null) {
        break missingId;
      }

      return new ItemSaasRuleBinding((CardView) rootView, ivRuleIcon, switchRule, tvRuleName,
          tvRuleType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
