/*
 * Binds one item_consent_toggle row, a LinearLayout root holding a SwitchCompat and a name
 * TextView. inflate builds the row from the layout resource and attaches it only on request. bind
 * casts the root and looks up the two children, throwing on the first one that is absent.
 */
package vn.renrirex.cmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.renrirex.cmp.R;

public final class ItemConsentToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView; bind assigns the root itself here, not a searched child.
   */
  @NonNull
  public final LinearLayout itemRoot;

  @NonNull
  public final SwitchCompat swGranted;

  @NonNull
  public final TextView tvConsentName;

  private ItemConsentToggleBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemRoot,
      @NonNull SwitchCompat swGranted, @NonNull TextView tvConsentName) {
    this.rootView = rootView;
    this.itemRoot = itemRoot;
    this.swGranted = swGranted;
    this.tvConsentName = tvConsentName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConsentToggleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row gets no parent LayoutParams and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConsentToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only, and the addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_consent_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConsentToggleBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    missingId: {
      // The cast runs before any ID is recorded, so a root that is not a LinearLayout throws
      // ClassCastException, not the missing-view error.
      LinearLayout itemRoot = (LinearLayout) rootView;

      id = R.id.sw_granted;
      SwitchCompat swGranted = ViewBindings.findChildViewById(rootView, id);
      if (swGranted == null) {
        break missingId;
      }

      id = R.id.tv_consent_name;
      TextView tvConsentName = ViewBindings.findChildViewById(rootView, id);
      if (tvConsentName == null) {
        break missingId;
      }

      // The root appears twice, as rootView and itemRoot, so getRoot() and itemRoot return the
      // same LinearLayout.
      return new ItemConsentToggleBinding((LinearLayout) rootView, itemRoot, swGranted,
          tvConsentName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
