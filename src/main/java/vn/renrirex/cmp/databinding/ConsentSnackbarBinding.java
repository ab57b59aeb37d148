/*
 * Binds the consent_snackbar layout to typed fields. inflate builds the view tree from the layout
 * resource, adds it to a parent on request, and hands it to bind. bind looks up six descendants by
 * ID and fails on the first one that is absent. The root must be a FrameLayout, and callers get
 * instances only through inflate or bind, since the constructor is private.
 */
package vn.renrirex.cmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.renrirex.cmp.R;

/**
 * Holds the snackbar root with its three buttons, the container and the title and body texts;
 * every field is final and non-null once constructed.
 */
public final class ConsentSnackbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAcceptAll;

  @NonNull
  public final Button btnAcceptNecessary;

  @NonNull
  public final Button btnCustom;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvTitle;

  private ConsentSnackbarBinding(@NonNull FrameLayout rootView, @NonNull Button btnAcceptAll,
      @NonNull Button btnAcceptNecessary, @NonNull Button btnCustom,
      @NonNull LinearLayout container, @NonNull TextView tvBody, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAcceptAll = btnAcceptAll;
    this.btnAcceptNecessary = btnAcceptNecessary;
    this.btnCustom = btnCustom;
    this.container = container;
    this.tvBody = tvBody;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConsentSnackbarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConsentSnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its LayoutParams are applied to the root; attaching happens
    // separately through addView, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.consent_snackbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, so if btn_custom is absent, container, tv_body and tv_title are
   * never searched. A root that is not a FrameLayout passes every lookup and then fails the cast
   * when the binding is constructed.
   */
  @NonNull
  public static ConsentSnackbarBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // The labeled block lets any null check jump straight to the error path with id still holding
    // the failed lookup, while a complete set reaches the return inside the block.
    missingId: {
      id = R.id.btn_accept_all;
      Button btnAcceptAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptAll == null) {
        break missingId;
      }

      id = R.id.btn_accept_necessary;
      Button btnAcceptNecessary = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptNecessary == null) {
        break missingId;
      }

      id = R.id.btn_custom;
      Button btnCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnCustom == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.tv_body;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ConsentSnackbarBinding((FrameLayout) rootView, btnAcceptAll, btnAcceptNecessary,
          btnCustom, container, tvBody, tvTitle);
    }
    // getResourceName gives the full resource name, so a missing tv_body is reported as
    // vn.renrirex.cmp:id/tv_body rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
