/*
 * Ties the views of the settings screen layout to typed fields, so callers reach each row, switch
 * and label without looking them up by id. A caller either inflates the layout through one of the
 * inflate methods or hands an already inflated tree to bind. Both paths end in bind, which looks
 * up every required view in a fixed order and passes them all to the private constructor. The
 * nested user section is handled by WorkspaceSettingsUserBinding, so its four text views sit under
 * the include field. All fields are final and set once, and nothing here reads or changes view
 * state.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The top view of the inflated layout; bind casts the passed view to LinearLayout, so the
   * layout's outermost element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final LinearLayout clAnnouncement;

  @NonNull
  public final LinearLayout clAppVersion;

  @NonNull
  public final LinearLayout clDeviceManagement;

  @NonNull
  public final LinearLayout clPrivacyPolicy;

  @NonNull
  public final LinearLayout clRemoteDns;

  @NonNull
  public final LinearLayout clServiceSupport;

  @NonNull
  public final LinearLayout clServiceTerms;

  @NonNull
  public final LinearLayout clSmartRouting;

  @NonNull
  public final LinearLayout clUsageLog;

  /**
   * Holds a whole nested binding rather than a view: its root is the view found under the include
   * id, and its own fields reach the user email, email label, user type and avatar initial.
   */
  @NonNull
  public final WorkspaceSettingsUserBinding include;

  @NonNull
  public final SwitchCompat switchDns;

  @NonNull
  public final SwitchCompat switchSmartRouting;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersionNumber;

  @NonNull
  public final SwitchCompat workspaceBypass;

  @NonNull
  public final LinearLayout workspaceDns;

  @NonNull
  public final TextView workspaceDnsSummary;

  @NonNull
  public final TextView workspaceLockedHint;

  @NonNull
  public final SwitchCompat workspaceMeshAcceptDns;

  @NonNull
  public final LinearLayout workspaceMeshAcceptDnsRow;

  @NonNull
  public final LinearLayout workspaceMeshDns;

  @NonNull
  public final TextView workspaceMeshDnsValue;

  @NonNull
  public final LinearLayout workspaceRepair;

  @NonNull
  public final ImageView workspaceSettingsAbout;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view, which is what
   * lets every field carry NonNull.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLogout,
      @NonNull LinearLayout clAnnouncement, @NonNull LinearLayout clAppVersion,
      @NonNull LinearLayout clDeviceManagement, @NonNull LinearLayout clPrivacyPolicy,
      @NonNull LinearLayout clRemoteDns, @NonNull LinearLayout clServiceSupport,
      @NonNull LinearLayout clServiceTerms, @NonNull LinearLayout clSmartRouting,
      @NonNull LinearLayout clUsageLog, @NonNull WorkspaceSettingsUserBinding include,
      @NonNull SwitchCompat switchDns, @NonNull SwitchCompat switchSmartRouting,
      @NonNull TextView tvTitle, @NonNull TextView tvVersionNumber,
      @NonNull SwitchCompat workspaceBypass, @NonNull LinearLayout workspaceDns,
      @NonNull TextView workspaceDnsSummary, @NonNull TextView workspaceLockedHint,
      @NonNull SwitchCompat workspaceMeshAcceptDns,
      @NonNull LinearLayout workspaceMeshAcceptDnsRow, @NonNull LinearLayout workspaceMeshDns,
      @NonNull TextView workspaceMeshDnsValue, @NonNull LinearLayout workspaceRepair,
      @NonNull ImageView workspaceSettingsAbout) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.clAnnouncement = clAnnouncement;
    this.clAppVersion = clAppVersion;
    this.clDeviceManagement = clDeviceManagement;
    this.clPrivacyPolicy = clPrivacyPolicy;
    this.clRemoteDns = clRemoteDns;
    this.clServiceSupport = clServiceSupport;
    this.clServiceTerms = clServiceTerms;
    this.clSmartRouting = clSmartRouting;
    this.clUsageLog = clUsageLog;
    this.include = include;
    this.switchDns = switchDns;
    this.switchSmartRouting = switchSmartRouting;
    this.tvTitle = tvTitle;
    this.tvVersionNumber = tvVersionNumber;
    this.workspaceBypass = workspaceBypass;
    this.workspaceDns = workspaceDns;
    this.workspaceDnsSummary = workspaceDnsSummary;
    this.workspaceLockedHint = workspaceLockedHint;
    this.workspaceMeshAcceptDns = workspaceMeshAcceptDns;
    this.workspaceMeshAcceptDnsRow = workspaceMeshAcceptDnsRow;
    this.workspaceMeshDns = workspaceMeshDns;
    this.workspaceMeshDnsValue = workspaceMeshDnsValue;
    this.workspaceRepair = workspaceRepair;
    this.workspaceSettingsAbout = workspaceSettingsAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent; bind needs that root, and adding it to the parent is done by hand just after.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so after a break it names the view that was
    // not found.
    int id;
    // Any failed lookup breaks out of this block and skips the return, landing on the code that
    // builds the error; reaching the end of the block means every view was found.
    missingId: {
      // Lookups run in this order and stop at the first null, so if both cl_announcement and
      // switch_dns are absent, only cl_announcement is reported.
      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.cl_announcement;
      LinearLayout clAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (clAnnouncement == null) {
        break missingId;
      }

      id = R.id.cl_app_version;
      LinearLayout clAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (clAppVersion == null) {
        break missingId;
      }

      id = R.id.cl_device_management;
      LinearLayout clDeviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (clDeviceManagement == null) {
        break missingId;
      }

      id = R.id.cl_privacy_policy;
      LinearLayout clPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (clPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.cl_remote_dns;
      LinearLayout clRemoteDns = ViewBindings.findChildViewById(rootView, id);
      if (clRemoteDns == null) {
        break missingId;
      }

      id = R.id.cl_service_support;
      LinearLayout clServiceSupport = ViewBindings.findChildViewById(rootView, id);
      if (clServiceSupport == null) {
        break missingId;
      }

      id = R.id.cl_service_terms;
      LinearLayout clServiceTerms = ViewBindings.findChildViewById(rootView, id);
      if (clServiceTerms == null) {
        break missingId;
      }

      id = R.id.cl_smart_routing;
      LinearLayout clSmartRouting = ViewBindings.findChildViewById(rootView, id);
      if (clSmartRouting == null) {
        break missingId;
      }

      id = R.id.cl_usage_log;
      LinearLayout clUsageLog = ViewBindings.findChildViewById(rootView, id);
      if (clUsageLog == null) {
        break missingId;
      }

      id = R.id.include;
      // Found as a plain View because it is not kept itself; it only serves as the root handed to
      // the nested binding next.
      View include = ViewBindings.findChildViewById(rootView, id);
      if (include == null) {
        break missingId;
      }
      // The nested bind does its own lookups, so it throws its own NullPointerException if the
      // included layout lacks any of its four ids, or fails its cast if that root is not a
      // LinearLayout, before the remaining views here are checked.
      WorkspaceSettingsUserBinding binding_include = WorkspaceSettingsUserBinding.bind(include);

      id = R.id.switch_dns;
      SwitchCompat switchDns = ViewBindings.findChildViewById(rootView, id);
      if (switchDns == null) {
        break missingId;
      }

      id = R.id.switch_smart_routing;
      SwitchCompat switchSmartRouting = ViewBindings.findChildViewById(rootView, id);
      if (switchSmartRouting == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_version_number;
      TextView tvVersionNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionNumber == null) {
        break missingId;
      }

      id = R.id.workspace_bypass;
      SwitchCompat workspaceBypass = ViewBindings.findChildViewById(rootView, id);
      if (workspaceBypass == null) {
        break missingId;
      }

      id = R.id.workspace_dns;
      LinearLayout workspaceDns = ViewBindings.findChildViewById(rootView, id);
      if (workspaceDns == null) {
        break missingId;
      }

      id = R.id.workspace_dns_summary;
      TextView workspaceDnsSummary = ViewBindings.findChildViewById(rootView, id);
      if (workspaceDnsSummary == null) {
        break missingId;
      }

      id = R.id.workspace_locked_hint;
      TextView workspaceLockedHint = ViewBindings.findChildViewById(rootView, id);
      if (workspaceLockedHint == null) {
        break missingId;
      }

      id = R.id.workspace_mesh_accept_dns;
      SwitchCompat workspaceMeshAcceptDns = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMeshAcceptDns == null) {
        break missingId;
      }

      id = R.id.workspace_mesh_accept_dns_row;
      LinearLayout workspaceMeshAcceptDnsRow = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMeshAcceptDnsRow == null) {
        break missingId;
      }

      id = R.id.workspace_mesh_dns;
      LinearLayout workspaceMeshDns = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMeshDns == null) {
        break missingId;
      }

      id = R.id.workspace_mesh_dns_value;
      TextView workspaceMeshDnsValue = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMeshDnsValue == null) {
        break missingId;
      }

      id = R.id.workspace_repair;
      LinearLayout workspaceRepair = ViewBindings.findChildViewById(rootView, id);
      if (workspaceRepair == null) {
        break missingId;
      }

      id = R.id.workspace_settings_about;
      ImageView workspaceSettingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (workspaceSettingsAbout == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups succeeded; the cast of rootView throws
      // ClassCastException if the root is not a LinearLayout.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnLogout, clAnnouncement,
          clAppVersion, clDeviceManagement, clPrivacyPolicy, clRemoteDns, clServiceSupport,
          clServiceTerms, clSmartRouting, clUsageLog, binding_include, switchDns,
          switchSmartRouting, tvTitle, tvVersionNumber, workspaceBypass, workspaceDns,
          workspaceDnsSummary, workspaceLockedHint, workspaceMeshAcceptDns,
          workspaceMeshAcceptDnsRow, workspaceMeshDns, workspaceMeshDnsValue, workspaceRepair,
          workspaceSettingsAbout);
    }
    // Turns the numeric id left in id into its full resource name, so the message names the view
    // instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
