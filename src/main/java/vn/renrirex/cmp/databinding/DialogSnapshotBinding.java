/*
 * Binds the dialog_snapshot layout to typed fields. The layout has one confirm button, a
 * RecyclerView, three text views and the same pdf_container, pdf_understand and pdf_view group
 * used by the consent dialog. inflate builds the tree from the layout resource, attaches it on
 * request, and calls bind. bind looks up eight descendants in a fixed order and throws on the
 * first missing one. The root must be a FrameLayout for the binding to be built.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import vn.renrirex.cmp.R;

/**
 * Exposes the snapshot dialog's views as final, non-null fields; unlike the consent dialog
 * binding, it has no container field aliasing the root.
 */
public final class DialogSnapshotBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final LinearLayout pdfContainer;

  @NonNull
  public final Button pdfUnderstand;

  /**
   * Typed as the pdfviewer library's PDFView, so another view class at pdf_view fails the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final RecyclerView rvConsent;

  @NonNull
  public final TextView tvConsentConfirm;

  @NonNull
  public final TextView tvConsentMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogSnapshotBinding(@NonNull FrameLayout rootView, @NonNull Button btnConfirm,
      @NonNull LinearLayout pdfContainer, @NonNull Button pdfUnderstand, @NonNull PDFView pdfView,
      @NonNull RecyclerView rvConsent, @NonNull TextView tvConsentConfirm,
      @NonNull TextView tvConsentMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.pdfContainer = pdfContainer;
    this.pdfUnderstand = pdfUnderstand;
    this.pdfView = pdfView;
    this.rvConsent = rvConsent;
    this.tvConsentConfirm = tvConsentConfirm;
    this.tvConsentMessage = tvConsentMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root without parent LayoutParams and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for LayoutParams; the addView below does the attaching and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_snapshot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups stop at the first absent ID. For example, a missing pdf_view leaves rv_consent and the
   * three text views unsearched, and the error names pdf_view.
   */
  @NonNull
  public static DialogSnapshotBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.pdf_container;
      LinearLayout pdfContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfContainer == null) {
        break missingId;
      }

      id = R.id.pdf_understand;
      Button pdfUnderstand = ViewBindings.findChildViewById(rootView, id);
      if (pdfUnderstand == null) {
        break missingId;
      }

      id = R.id.pdf_view;
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.rv_consent;
      RecyclerView rvConsent = ViewBindings.findChildViewById(rootView, id);
      if (rvConsent == null) {
        break missingId;
      }

      id = R.id.tv_consent_confirm;
      TextView tvConsentConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConsentConfirm == null) {
        break missingId;
      }

      id = R.id.tv_consent_message;
      TextView tvConsentMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvConsentMessage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The FrameLayout cast happens only here, after all eight lookups succeed, so a wrongly
      // typed root surfaces as ClassCastException and not as the missing-view error.
      return new DialogSnapshotBinding((FrameLayout) rootView, btnConfirm, pdfContainer,
          pdfUnderstand, pdfView, rvConsent, tvConsentConfirm, tvConsentMessage, tvTitle);
    }
    // getResourceName turns the failing id into its full name, e.g.
    // vn.renrirex.cmp:id/btn_confirm, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
