/*
 * Binds the dialog_consent layout to typed fields. The layout has accept-all, necessary-only and
 * save buttons, a RecyclerView, several text views, and a PDF panel made of pdf_container,
 * pdf_understand and pdf_view. inflate creates the tree from the layout resource, attaches it to a
 * parent on request, and passes it to bind. bind resolves thirteen descendants by ID in a fixed
 * order and throws on the first one that is absent. The root FrameLayout also serves as the
 * container field, so both refer to the same view.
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
 * Exposes the consent dialog's views as final, non-null fields; instances come only from inflate
 * or bind.
 */
public final class DialogConsentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAcceptAll;

  @NonNull
  public final Button btnAcceptNecessary;

  @NonNull
  public final Button btnSave;

  /**
   * This is the same object as rootView, because bind assigns the root itself here instead of a
   * looked-up child.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout pdfContainer;

  @NonNull
  public final Button pdfUnderstand;

  /**
   * Typed as the pdfviewer library's PDFView, so a layout that puts another view class at pdf_view
   * fails with ClassCastException when bind assigns the lookup result.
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
  public final TextView tvNote;

  @NonNull
  public final TextView tvNoteDetail;

  @NonNull
  public final TextView tvNoteDetail2;

  @NonNull
  public final TextView tvTitle;

  private DialogConsentBinding(@NonNull FrameLayout rootView, @NonNull Button btnAcceptAll,
      @NonNull Button btnAcceptNecessary, @NonNull Button btnSave, @NonNull FrameLayout container,
      @NonNull LinearLayout pdfContainer, @NonNull Button pdfUnderstand, @NonNull PDFView pdfView,
      @NonNull RecyclerView rvConsent, @NonNull TextView tvConsentConfirm,
      @NonNull TextView tvConsentMessage, @NonNull TextView tvNote, @NonNull TextView tvNoteDetail,
      @NonNull TextView tvNoteDetail2, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAcceptAll = btnAcceptAll;
    this.btnAcceptNecessary = btnAcceptNecessary;
    this.btnSave = btnSave;
    this.container = container;
    this.pdfContainer = pdfContainer;
    this.pdfUnderstand = pdfUnderstand;
    this.pdfView = pdfView;
    this.rvConsent = rvConsent;
    this.tvConsentConfirm = tvConsentConfirm;
    this.tvConsentMessage = tvConsentMessage;
    this.tvNote = tvNote;
    this.tvNoteDetail = tvNoteDetail;
    this.tvNoteDetail2 = tvNoteDetail2;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent LayoutParams and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only LayoutParams here; attaching is done by the addView below, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolution order is btn_accept_all through tv_title as listed. For example, if rv_consent is
   * missing, the four text-view lookups after it never run and the error names rv_consent.
   */
  @NonNull
  public static DialogConsentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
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

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // The container is not searched, so no ID is recorded or checked for it. A root that is not
      // a FrameLayout throws ClassCastException here, before pdf_container is looked up, instead
      // of the missing-view error.
      FrameLayout container = (FrameLayout) rootView;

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

      id = R.id.tv_note;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tv_note_detail;
      TextView tvNoteDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvNoteDetail == null) {
        break missingId;
      }

      id = R.id.tv_note_detail_2;
      TextView tvNoteDetail2 = ViewBindings.findChildViewById(rootView, id);
      if (tvNoteDetail2 == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is passed both as the root and as container, so getRoot() and container return
      // the same FrameLayout.
      return new DialogConsentBinding((FrameLayout) rootView, btnAcceptAll, btnAcceptNecessary,
          btnSave, container, pdfContainer, pdfUnderstand, pdfView, rvConsent, tvConsentConfirm,
          tvConsentMessage, tvNote, tvNoteDetail, tvNoteDetail2, tvTitle);
    }
    // id still holds the lookup that broke out of the block, and getResourceName turns it into a
    // readable name such as vn.renrirex.cmp:id/tv_note for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
