/*
 * Binds a user summary layout whose root is a ConstraintLayout, exposing an avatar frame, a user
 * info container and four text views for the avatar initial, email, email label and user type.
 * Inflate builds the tree without attaching it, optionally adds it to the parent, then calls bind.
 * Bind looks up the six views in order and constructs the binding. Its last four ids match the
 * ones WorkspaceSettingsUserBinding looks up, but the two classes are separate and expect
 * different root types.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class ItemSettingsUserBinding implements ViewBinding {
  /**
   * Set from the view given to bind, which is cast to ConstraintLayout; a tree with another root
   * type fails with ClassCastException after all lookups succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final LinearLayout llUserInfo;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvUserEmail;

  @NonNull
  public final TextView tvUserEmailLabel;

  @NonNull
  public final TextView tvUserType;

  private ItemSettingsUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flAvatar, @NonNull LinearLayout llUserInfo,
      @NonNull TextView tvAvatarInitial, @NonNull TextView tvUserEmail,
      @NonNull TextView tvUserEmailLabel, @NonNull TextView tvUserType) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.llUserInfo = llUserInfo;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvUserEmail = tvUserEmail;
    this.tvUserEmailLabel = tvUserEmailLabel;
    this.tvUserType = tvUserType;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsUserBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.ll_user_info;
      LinearLayout llUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (llUserInfo == null) {
        break missingId;
      }

      id = R.id.tv_avatar_initial;
      TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tv_user_email;
      TextView tvUserEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvUserEmail == null) {
        break missingId;
      }

      id = R.id.tv_user_email_label;
      TextView tvUserEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUserEmailLabel == null) {
        break missingId;
      }

      id = R.id.tv_user_type;
      TextView tvUserType = ViewBindings.findChildViewById(rootView, id);
      if (tvUserType == null) {
        break missingId;
      }

      return new ItemSettingsUserBinding((ConstraintLayout) rootView, flAvatar, llUserInfo,
          tvAvatarInitial, tvUserEmail, tvUserEmailLabel, tvUserType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
