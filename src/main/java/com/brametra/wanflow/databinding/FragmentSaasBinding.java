/*
 * Wraps the fragment_saas layout: inflate builds the view tree from R.layout.fragment_saas and
 * hands its root to bind, which looks up each required child by id, checks it for null, and only
 * then calls the private constructor to store every view in a final public field. Callers reach
 * widgets through these fields and the LinearLayout returned by getRoot instead of calling
 * findViewById themselves. bind can also be called directly on a view inflated from the same
 * layout elsewhere. A missing child stops the lookups and becomes a NullPointerException naming
 * its resource id. A root that is not a LinearLayout fails the cast when the instance is built.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;
import com.brametra.wanflow.ui.workspace.ConnectProgressView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentSaasBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot; bind casts it to
   * LinearLayout before storing it, so the root of every instance is a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so only View methods are reachable on it without a cast, and any View
   * class in the layout satisfies the lookup for it.
   */
  @NonNull
  public final View bottomNavSpacer;

  /**
   * Each public widget field is final and set once in the constructor, which bind reaches only
   * after every lookup returned non-null, so none of these fields is null on an instance.
   */
  @NonNull
  public final Button buttonReload;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final Button buttonStop;

  @NonNull
  public final CardView cardDownload;

  @NonNull
  public final MaterialCardView cardServerInfo;

  /**
   * Typed LinearLayout while the other card fields are CardView or MaterialCardView, so card
   * methods such as setCardBackgroundColor are not available on it.
   */
  @NonNull
  public final LinearLayout cardServiceRule;

  @NonNull
  public final MaterialCardView cardServiceStatus;

  @NonNull
  public final CardView cardSingboxInfo;

  @NonNull
  public final CardView cardUpload;

  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout flFlagContainer;

  @NonNull
  public final ImageView ivFlag;

  @NonNull
  public final ImageView ivRuleChevron;

  /**
   * Typed FrameLayout, so ImageView calls such as setImageResource do not compile against this
   * field; bind needs a FrameLayout or a subclass under this id.
   */
  @NonNull
  public final FrameLayout ivSecurity;

  @NonNull
  public final ImageView ivServerArrow;

  @NonNull
  public final LinearLayout layoutTraffic;

  /**
   * A FrameLayout, so only View and ViewGroup methods such as setVisibility apply to it.
   */
  @NonNull
  public final FrameLayout progressLoading;

  /**
   * Platform android.widget.Switch, a different class from the SwitchCompat in
   * workspaceEdgeEnabled; code handling both must treat them separately or go through their shared
   * CompoundButton type.
   */
  @NonNull
  public final Switch switchService;

  @NonNull
  public final TextView textArchInfo;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvDownloadSpeed;

  @NonNull
  public final TextView tvExpiryDate;

  @NonNull
  public final TextView tvExpiryLabel;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvRuleCount;

  @NonNull
  public final TextView tvRuleLabel;

  @NonNull
  public final TextView tvSecurityMode;

  @NonNull
  public final TextView tvServerLocation;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvServiceStatusLabel;

  @NonNull
  public final TextView tvSingboxConnIn;

  @NonNull
  public final TextView tvSingboxConnOut;

  @NonNull
  public final TextView tvSingboxDownlink;

  @NonNull
  public final TextView tvSingboxDownlinkTotal;

  @NonNull
  public final TextView tvSingboxMemory;

  @NonNull
  public final TextView tvSingboxUplink;

  @NonNull
  public final TextView tvSingboxUplinkTotal;

  @NonNull
  public final TextView tvUploadSpeed;

  @NonNull
  public final TextView workspaceAvatar;

  @NonNull
  public final TextView workspaceBandwidth;

  @NonNull
  public final TextView workspaceConflict;

  @NonNull
  public final MaterialButton workspaceConnect;

  /**
   * Custom view class imported from the ui.workspace package; moving that class means updating
   * this import as well as the layout.
   */
  @NonNull
  public final ConnectProgressView workspaceConnectProgress;

  @NonNull
  public final TextView workspaceConnectionMeta;

  @NonNull
  public final LinearLayout workspaceDiagnostics;

  @NonNull
  public final LinearLayout workspaceDiagnosticsButton;

  @NonNull
  public final TextView workspaceEdgeBlocked;

  @NonNull
  public final ImageView workspaceEdgeChevron;

  /**
   * AppCompat SwitchCompat, which does not extend the platform Switch held in switchService.
   */
  @NonNull
  public final SwitchCompat workspaceEdgeEnabled;

  @NonNull
  public final LinearLayout workspaceEdgeFailure;

  @NonNull
  public final TextView workspaceEdgeFailureAction;

  @NonNull
  public final TextView workspaceEdgeFailureText;

  @NonNull
  public final LinearLayout workspaceEdgePrimary;

  @NonNull
  public final TextView workspaceEdgeStatus;

  @NonNull
  public final LinearLayout workspaceMesh;

  @NonNull
  public final TextView workspaceRefresh;

  @NonNull
  public final ImageView workspaceShield;

  @NonNull
  public final TextView workspaceStatusDetail;

  @NonNull
  public final TextView workspaceStatusDot;

  @NonNull
  public final TextView workspaceTunnelError;

  /**
   * Private so that only bind creates instances, which keeps the non-null guarantee on every
   * field. Fields, constructor parameters and bind's lookups all follow one order sorted by field
   * name, so adding a view means inserting it at the same place in each list.
   */
  private FragmentSaasBinding(@NonNull LinearLayout rootView, @NonNull View bottomNavSpacer,
      @NonNull Button buttonReload, @NonNull Button buttonStart, @NonNull Button buttonStop,
      @NonNull CardView cardDownload, @NonNull MaterialCardView cardServerInfo,
      @NonNull LinearLayout cardServiceRule, @NonNull MaterialCardView cardServiceStatus,
      @NonNull CardView cardSingboxInfo, @NonNull CardView cardUpload, @NonNull View divider,
      @NonNull FrameLayout flFlagContainer, @NonNull ImageView ivFlag,
      @NonNull ImageView ivRuleChevron, @NonNull FrameLayout ivSecurity,
      @NonNull ImageView ivServerArrow, @NonNull LinearLayout layoutTraffic,
      @NonNull FrameLayout progressLoading, @NonNull Switch switchService,
      @NonNull TextView textArchInfo, @NonNull TextView textStatus, @NonNull TextView textTitle,
      @NonNull TextView tvConnectionStatus, @NonNull TextView tvDownloadSpeed,
      @NonNull TextView tvExpiryDate, @NonNull TextView tvExpiryLabel,
      @NonNull TextView tvLoadingText, @NonNull TextView tvRuleCount, @NonNull TextView tvRuleLabel,
      @NonNull TextView tvSecurityMode, @NonNull TextView tvServerLocation,
      @NonNull TextView tvServerName, @NonNull TextView tvServiceStatusLabel,
      @NonNull TextView tvSingboxConnIn, @NonNull TextView tvSingboxConnOut,
      @NonNull TextView tvSingboxDownlink, @NonNull TextView tvSingboxDownlinkTotal,
      @NonNull TextView tvSingboxMemory, @NonNull TextView tvSingboxUplink,
      @NonNull TextView tvSingboxUplinkTotal, @NonNull TextView tvUploadSpeed,
      @NonNull TextView workspaceAvatar, @NonNull TextView workspaceBandwidth,
      @NonNull TextView workspaceConflict, @NonNull MaterialButton workspaceConnect,
      @NonNull ConnectProgressView workspaceConnectProgress,
      @NonNull TextView workspaceConnectionMeta, @NonNull LinearLayout workspaceDiagnostics,
      @NonNull LinearLayout workspaceDiagnosticsButton, @NonNull TextView workspaceEdgeBlocked,
      @NonNull ImageView workspaceEdgeChevron, @NonNull SwitchCompat workspaceEdgeEnabled,
      @NonNull LinearLayout workspaceEdgeFailure, @NonNull TextView workspaceEdgeFailureAction,
      @NonNull TextView workspaceEdgeFailureText, @NonNull LinearLayout workspaceEdgePrimary,
      @NonNull TextView workspaceEdgeStatus, @NonNull LinearLayout workspaceMesh,
      @NonNull TextView workspaceRefresh, @NonNull ImageView workspaceShield,
      @NonNull TextView workspaceStatusDetail, @NonNull TextView workspaceStatusDot,
      @NonNull TextView workspaceTunnelError) {
    // Plain assignments with no checks, because bind has already rejected every null before
    // calling here.
    this.rootView = rootView;
    this.bottomNavSpacer = bottomNavSpacer;
    this.buttonReload = buttonReload;
    this.buttonStart = buttonStart;
    this.buttonStop = buttonStop;
    this.cardDownload = cardDownload;
    this.cardServerInfo = cardServerInfo;
    this.cardServiceRule = cardServiceRule;
    this.cardServiceStatus = cardServiceStatus;
    this.cardSingboxInfo = cardSingboxInfo;
    this.cardUpload = cardUpload;
    this.divider = divider;
    this.flFlagContainer = flFlagContainer;
    this.ivFlag = ivFlag;
    this.ivRuleChevron = ivRuleChevron;
    this.ivSecurity = ivSecurity;
    this.ivServerArrow = ivServerArrow;
    this.layoutTraffic = layoutTraffic;
    this.progressLoading = progressLoading;
    this.switchService = switchService;
    this.textArchInfo = textArchInfo;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvDownloadSpeed = tvDownloadSpeed;
    this.tvExpiryDate = tvExpiryDate;
    this.tvExpiryLabel = tvExpiryLabel;
    this.tvLoadingText = tvLoadingText;
    this.tvRuleCount = tvRuleCount;
    this.tvRuleLabel = tvRuleLabel;
    this.tvSecurityMode = tvSecurityMode;
    this.tvServerLocation = tvServerLocation;
    this.tvServerName = tvServerName;
    this.tvServiceStatusLabel = tvServiceStatusLabel;
    this.tvSingboxConnIn = tvSingboxConnIn;
    this.tvSingboxConnOut = tvSingboxConnOut;
    this.tvSingboxDownlink = tvSingboxDownlink;
    this.tvSingboxDownlinkTotal = tvSingboxDownlinkTotal;
    this.tvSingboxMemory = tvSingboxMemory;
    this.tvSingboxUplink = tvSingboxUplink;
    this.tvSingboxUplinkTotal = tvSingboxUplinkTotal;
    this.tvUploadSpeed = tvUploadSpeed;
    this.workspaceAvatar = workspaceAvatar;
    this.workspaceBandwidth = workspaceBandwidth;
    this.workspaceConflict = workspaceConflict;
    this.workspaceConnect = workspaceConnect;
    this.workspaceConnectProgress = workspaceConnectProgress;
    this.workspaceConnectionMeta = workspaceConnectionMeta;
    this.workspaceDiagnostics = workspaceDiagnostics;
    this.workspaceDiagnosticsButton = workspaceDiagnosticsButton;
    this.workspaceEdgeBlocked = workspaceEdgeBlocked;
    this.workspaceEdgeChevron = workspaceEdgeChevron;
    this.workspaceEdgeEnabled = workspaceEdgeEnabled;
    this.workspaceEdgeFailure = workspaceEdgeFailure;
    this.workspaceEdgeFailureAction = workspaceEdgeFailureAction;
    this.workspaceEdgeFailureText = workspaceEdgeFailureText;
    this.workspaceEdgePrimary = workspaceEdgePrimary;
    this.workspaceEdgeStatus = workspaceEdgeStatus;
    this.workspaceMesh = workspaceMesh;
    this.workspaceRefresh = workspaceRefresh;
    this.workspaceShield = workspaceShield;
    this.workspaceStatusDetail = workspaceStatusDetail;
    this.workspaceStatusDot = workspaceStatusDot;
    this.workspaceTunnelError = workspaceTunnelError;
  }

  /**
   * Satisfies the ViewBinding contract by returning the same LinearLayout on every call, namely
   * the view that was passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root is neither attached nor given LayoutParams, so its layout_width and
   * layout_height attributes are not applied until the caller adds it to a container.
   */
  @NonNull
  public static FragmentSaasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true it is dereferenced to add the
   * root.
   */
  @NonNull
  public static FragmentSaasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching: passing parent still lets the
    // inflater build LayoutParams from the root's layout attributes, and with false the call
    // returns the layout's own root instead of parent, which is the view bind has to search and
    // cast.
    View root = inflater.inflate(R.layout.fragment_saas, parent, false);
    // Adding the root by hand gives the same tree as attachToRoot true while keeping the layout
    // root in hand. With parent null and attachToParent true, this call throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so when it throws for a missing view or a wrong root
    // type, the root may already be a child of parent.
    return bind(root);
  }

  /**
   * Accepts any view, but returns only if it is a LinearLayout containing a child of the expected
   * class for every id below; otherwise it throws.
   */
  @NonNull
  public static FragmentSaasBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // Labeled block: each failed check breaks out of it, jumping past the return to the error path
    // with id still holding the id just tried. With both button_reload and divider absent, id
    // equals R.id.button_reload when the block exits, and divider is never looked up.
    missingId: {
      // id is reassigned before each lookup so it always names the view currently being checked;
      // moving a lookup within the list changes only which missing view gets reported first.
      id = R.id.bottom_nav_spacer;
      View bottomNavSpacer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavSpacer == null) {
        break missingId;
      }

      id = R.id.button_reload;
      // findChildViewById is generic, so the check against the local's declared type happens at
      // this assignment; an element of an incompatible class throws ClassCastException here
      // instead of the NullPointerException at the end.
      Button buttonReload = ViewBindings.findChildViewById(rootView, id);
      if (buttonReload == null) {
        break missingId;
      }

      id = R.id.button_start;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.button_stop;
      Button buttonStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.card_download;
      CardView cardDownload = ViewBindings.findChildViewById(rootView, id);
      if (cardDownload == null) {
        break missingId;
      }

      id = R.id.card_server_info;
      MaterialCardView cardServerInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardServerInfo == null) {
        break missingId;
      }

      id = R.id.card_service_rule;
      LinearLayout cardServiceRule = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceRule == null) {
        break missingId;
      }

      id = R.id.card_service_status;
      MaterialCardView cardServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceStatus == null) {
        break missingId;
      }

      id = R.id.card_singbox_info;
      CardView cardSingboxInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardSingboxInfo == null) {
        break missingId;
      }

      id = R.id.card_upload;
      CardView cardUpload = ViewBindings.findChildViewById(rootView, id);
      if (cardUpload == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fl_flag_container;
      FrameLayout flFlagContainer = ViewBindings.findChildViewById(rootView, id);
      if (flFlagContainer == null) {
        break missingId;
      }

      id = R.id.iv_flag;
      ImageView ivFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFlag == null) {
        break missingId;
      }

      id = R.id.iv_rule_chevron;
      ImageView ivRuleChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivRuleChevron == null) {
        break missingId;
      }

      // Looked up as a FrameLayout, unlike iv_flag, iv_rule_chevron and iv_server_arrow, which are
      // looked up as ImageView; an ImageView under this id fails the assignment.
      id = R.id.iv_security;
      FrameLayout ivSecurity = ViewBindings.findChildViewById(rootView, id);
      if (ivSecurity == null) {
        break missingId;
      }

      id = R.id.iv_server_arrow;
      ImageView ivServerArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivServerArrow == null) {
        break missingId;
      }

      id = R.id.layout_traffic;
      LinearLayout layoutTraffic = ViewBindings.findChildViewById(rootView, id);
      if (layoutTraffic == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      FrameLayout progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      // Needs a platform Switch or a subclass; a SwitchCompat element fails this assignment
      // because SwitchCompat extends CompoundButton, not android.widget.Switch.
      id = R.id.switch_service;
      Switch switchService = ViewBindings.findChildViewById(rootView, id);
      if (switchService == null) {
        break missingId;
      }

      id = R.id.text_arch_info;
      TextView textArchInfo = ViewBindings.findChildViewById(rootView, id);
      if (textArchInfo == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.tv_connection_status;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tv_download_speed;
      TextView tvDownloadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadSpeed == null) {
        break missingId;
      }

      id = R.id.tv_expiry_date;
      TextView tvExpiryDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryDate == null) {
        break missingId;
      }

      id = R.id.tv_expiry_label;
      TextView tvExpiryLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryLabel == null) {
        break missingId;
      }

      id = R.id.tv_loading_text;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      id = R.id.tv_rule_count;
      TextView tvRuleCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleCount == null) {
        break missingId;
      }

      id = R.id.tv_rule_label;
      TextView tvRuleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleLabel == null) {
        break missingId;
      }

      id = R.id.tv_security_mode;
      TextView tvSecurityMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityMode == null) {
        break missingId;
      }

      id = R.id.tv_server_location;
      TextView tvServerLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvServerLocation == null) {
        break missingId;
      }

      id = R.id.tv_server_name;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tv_service_status_label;
      TextView tvServiceStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceStatusLabel == null) {
        break missingId;
      }

      id = R.id.tv_singbox_conn_in;
      TextView tvSingboxConnIn = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxConnIn == null) {
        break missingId;
      }

      id = R.id.tv_singbox_conn_out;
      TextView tvSingboxConnOut = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxConnOut == null) {
        break missingId;
      }

      id = R.id.tv_singbox_downlink;
      TextView tvSingboxDownlink = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxDownlink == null) {
        break missingId;
      }

      id = R.id.tv_singbox_downlink_total;
      TextView tvSingboxDownlinkTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxDownlinkTotal == null) {
        break missingId;
      }

      id = R.id.tv_singbox_memory;
      TextView tvSingboxMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxMemory == null) {
        break missingId;
      }

      id = R.id.tv_singbox_uplink;
      TextView tvSingboxUplink = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxUplink == null) {
        break missingId;
      }

      id = R.id.tv_singbox_uplink_total;
      TextView tvSingboxUplinkTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxUplinkTotal == null) {
        break missingId;
      }

      id = R.id.tv_upload_speed;
      TextView tvUploadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadSpeed == null) {
        break missingId;
      }

      id = R.id.workspace_avatar;
      TextView workspaceAvatar = ViewBindings.findChildViewById(rootView, id);
      if (workspaceAvatar == null) {
        break missingId;
      }

      id = R.id.workspace_bandwidth;
      TextView workspaceBandwidth = ViewBindings.findChildViewById(rootView, id);
      if (workspaceBandwidth == null) {
        break missingId;
      }

      id = R.id.workspace_conflict;
      TextView workspaceConflict = ViewBindings.findChildViewById(rootView, id);
      if (workspaceConflict == null) {
        break missingId;
      }

      // Requires a MaterialButton or a subclass; a plain Button element under this id passes the
      // lookup but fails the assignment with ClassCastException.
      id = R.id.workspace_connect;
      MaterialButton workspaceConnect = ViewBindings.findChildViewById(rootView, id);
      if (workspaceConnect == null) {
        break missingId;
      }

      // The element under this id must be a ConnectProgressView or a subclass; any other view
      // class fails the assignment here.
      id = R.id.workspace_connect_progress;
      ConnectProgressView workspaceConnectProgress = ViewBindings.findChildViewById(rootView, id);
      if (workspaceConnectProgress == null) {
        break missingId;
      }

      id = R.id.workspace_connection_meta;
      TextView workspaceConnectionMeta = ViewBindings.findChildViewById(rootView, id);
      if (workspaceConnectionMeta == null) {
        break missingId;
      }

      id = R.id.workspace_diagnostics;
      LinearLayout workspaceDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (workspaceDiagnostics == null) {
        break missingId;
      }

      id = R.id.workspace_diagnostics_button;
      LinearLayout workspaceDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (workspaceDiagnosticsButton == null) {
        break missingId;
      }

      id = R.id.workspace_edge_blocked;
      TextView workspaceEdgeBlocked = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeBlocked == null) {
        break missingId;
      }

      id = R.id.workspace_edge_chevron;
      ImageView workspaceEdgeChevron = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeChevron == null) {
        break missingId;
      }

      // SwitchCompat is required here, unlike switch_service above, so the two switch ids cannot
      // swap element classes in the layout.
      id = R.id.workspace_edge_enabled;
      SwitchCompat workspaceEdgeEnabled = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeEnabled == null) {
        break missingId;
      }

      id = R.id.workspace_edge_failure;
      LinearLayout workspaceEdgeFailure = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeFailure == null) {
        break missingId;
      }

      id = R.id.workspace_edge_failure_action;
      TextView workspaceEdgeFailureAction = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeFailureAction == null) {
        break missingId;
      }

      id = R.id.workspace_edge_failure_text;
      TextView workspaceEdgeFailureText = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeFailureText == null) {
        break missingId;
      }

      id = R.id.workspace_edge_primary;
      LinearLayout workspaceEdgePrimary = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgePrimary == null) {
        break missingId;
      }

      id = R.id.workspace_edge_status;
      TextView workspaceEdgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (workspaceEdgeStatus == null) {
        break missingId;
      }

      id = R.id.workspace_mesh;
      LinearLayout workspaceMesh = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMesh == null) {
        break missingId;
      }

      id = R.id.workspace_refresh;
      TextView workspaceRefresh = ViewBindings.findChildViewById(rootView, id);
      if (workspaceRefresh == null) {
        break missingId;
      }

      id = R.id.workspace_shield;
      ImageView workspaceShield = ViewBindings.findChildViewById(rootView, id);
      if (workspaceShield == null) {
        break missingId;
      }

      id = R.id.workspace_status_detail;
      TextView workspaceStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (workspaceStatusDetail == null) {
        break missingId;
      }

      id = R.id.workspace_status_dot;
      TextView workspaceStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (workspaceStatusDot == null) {
        break missingId;
      }

      // Last check in the chain; once it passes, every local is non-null, so the constructor call
      // below never receives a null view.
      id = R.id.workspace_tunnel_error;
      TextView workspaceTunnelError = ViewBindings.findChildViewById(rootView, id);
      if (workspaceTunnelError == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
      // type, so swapping two TextViews such as tvSingboxUplink and tvSingboxDownlink still
      // compiles but binds each field to the other's widget. The LinearLayout cast runs only after
      // all lookups succeed, so a root of another type fails here with ClassCastException rather
      // than on the missing-view path.
      return new FragmentSaasBinding((LinearLayout) rootView, bottomNavSpacer, buttonReload,
          buttonStart, buttonStop, cardDownload, cardServerInfo, cardServiceRule, cardServiceStatus,
          cardSingboxInfo, cardUpload, divider, flFlagContainer, ivFlag, ivRuleChevron, ivSecurity,
          ivServerArrow, layoutTraffic, progressLoading, switchService, textArchInfo, textStatus,
          textTitle, tvConnectionStatus, tvDownloadSpeed, tvExpiryDate, tvExpiryLabel,
          tvLoadingText, tvRuleCount, tvRuleLabel, tvSecurityMode, tvServerLocation, tvServerName,
          tvServiceStatusLabel, tvSingboxConnIn, tvSingboxConnOut, tvSingboxDownlink,
          tvSingboxDownlinkTotal, tvSingboxMemory, tvSingboxUplink, tvSingboxUplinkTotal,
          tvUploadSpeed, workspaceAvatar, workspaceBandwidth, workspaceConflict, workspaceConnect,
          workspaceConnectProgress, workspaceConnectionMeta, workspaceDiagnostics,
          workspaceDiagnosticsButton, workspaceEdgeBlocked, workspaceEdgeChevron,
          workspaceEdgeEnabled, workspaceEdgeFailure, workspaceEdgeFailureAction,
          workspaceEdgeFailureText, workspaceEdgePrimary, workspaceEdgeStatus, workspaceMesh,
          workspaceRefresh, workspaceShield, workspaceStatusDetail, workspaceStatusDot,
          workspaceTunnelError);
    }
    // Only an id taken from R.id reaches this line, so getResourceName resolves it. The result has
    // the form package:type/entry. For example, a missing button_start gives
    // "com.brametra.wanflow:id/button_start".
    String missingId = rootView.getResources().getResourceName(id);
    // The resolved resource name goes into the message, not the raw integer, so a failure can be
    // traced to the layout entry. With the example above, the message reads "Missing required view
    // with ID: com.brametra.wanflow:id/button_start".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
