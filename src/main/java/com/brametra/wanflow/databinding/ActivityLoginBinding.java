/*
 * View binding for the login layout. inflate inflates R.layout.activity_login without attaching
 * it, adds the root to the parent when asked, then hands the root to bind. bind looks up each of
 * the eight child views by ID in a fixed order. It builds the binding only when every one is
 * found. The first missing view stops the search and throws with that view's resource name.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/**
 * Binding for the login screen, whose root is a ScrollView. Every field is required.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The layout's top view; getRoot returns it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CheckBox cbAgreeTerms;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final TextView loginContact;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final TextView loginHelp;

  @NonNull
  public final TextView tvTermsContent;

  /**
   * Private: only bind creates instances, and only after every view has been found.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnLogin,
      @NonNull CheckBox cbAgreeTerms, @NonNull EditText etPassword, @NonNull EditText etUsername,
      @NonNull TextView loginContact, @NonNull TextView loginError, @NonNull TextView loginHelp,
      @NonNull TextView tvTermsContent) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbAgreeTerms = cbAgreeTerms;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.loginContact = loginContact;
    this.loginError = loginError;
    this.loginHelp = loginHelp;
    this.tvTermsContent = tvTermsContent;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's layout params are not resolved against any container and the view
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached so that it, not the parent, is returned and passed to
    // bind. Attaching, when wanted, happens with the addView that follows.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching. After a break, id therefore still holds the ID of the
    // view that was not found, and the code after the block reports it.
    missingId: {
      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cb_agree_terms;
      CheckBox cbAgreeTerms = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeTerms == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_username;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.login_contact;
      TextView loginContact = ViewBindings.findChildViewById(rootView, id);
      if (loginContact == null) {
        break missingId;
      }

      id = R.id.login_error;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.login_help;
      TextView loginHelp = ViewBindings.findChildViewById(rootView, id);
      if (loginHelp == null) {
        break missingId;
      }

      id = R.id.tv_terms_content;
      TextView tvTermsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsContent == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so a layout whose root is another type fails here with
      // ClassCastException.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, cbAgreeTerms, etPassword,
          etUsername, loginContact, loginError, loginHelp, tvTermsContent);
    }
    // getResourceName gives the "package:type/entry" form, so the message names the missing view's
    // layout ID rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
