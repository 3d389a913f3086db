/*
 * Binds the user section included in the settings screen, giving typed access to the avatar
 * initial, email, email label and user type text views. FragmentSettingsBinding calls bind on the
 * view it finds under its include id, while inflate lets the layout be created on its own. In both
 * cases bind checks the four ids in order and throws on the first missing one.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class WorkspaceSettingsUserBinding implements ViewBinding {
  /**
   * Bind casts the given view to LinearLayout, so the included layout must have one at its top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvUserEmail;

  @NonNull
  public final TextView tvUserEmailLabel;

  @NonNull
  public final TextView tvUserType;

  private WorkspaceSettingsUserBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvAvatarInitial, @NonNull TextView tvUserEmail,
      @NonNull TextView tvUserEmailLabel, @NonNull TextView tvUserType) {
    this.rootView = rootView;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvUserEmail = tvUserEmail;
    this.tvUserEmailLabel = tvUserEmailLabel;
    this.tvUserType = tvUserType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WorkspaceSettingsUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkspaceSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.workspace_settings_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WorkspaceSettingsUserBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      return new WorkspaceSettingsUserBinding((LinearLayout) rootView, tvAvatarInitial, tvUserEmail,
          tvUserEmailLabel, tvUserType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
