/*
 * Wraps the sheet_new_document layout: a close button, a title TextView and three included cards,
 * cardYazi, cardTablo and cardSunum. inflate inflates the layout and hands the root to bind. bind
 * looks up every child by ID in a fixed order, wraps each card in an ItemDocumentTypeBinding and
 * returns the holder, or throws a NullPointerException naming the first ID it could not find.
 */
package org.draberio.ofis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.draberio.ofis.R;

/**
* ViewBinding for {@code R.layout.sheet_new_document}
*/
public final class SheetNewDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCloseSheet;

  /**
   * Each of the three card fields holds the binding made from the included card view, not the raw
   * view.
   */
  @NonNull
  public final ItemDocumentTypeBinding cardSunum;

  @NonNull
  public final ItemDocumentTypeBinding cardTablo;

  @NonNull
  public final ItemDocumentTypeBinding cardYazi;

  @NonNull
  public final TextView sheetTitle;

  private SheetNewDocumentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloseSheet, @NonNull ItemDocumentTypeBinding cardSunum,
      @NonNull ItemDocumentTypeBinding cardTablo, @NonNull ItemDocumentTypeBinding cardYazi,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.cardSunum = cardSunum;
    this.cardTablo = cardTablo;
    this.cardYazi = cardYazi;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNewDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNewDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the parent only supplies layout params; when
    // attachToParent is true the view is added below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_new_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNewDocumentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order btnCloseSheet, cardSunum, cardTablo, cardYazi, sheetTitle, and the
    // first null ends the search; if only cardTablo were absent, id would hold R.id.cardTablo when
    // the block is left, and the message would name it.
    missingId: {
      id = R.id.btnCloseSheet;
      MaterialButton btnCloseSheet = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.cardSunum;
      View cardSunum = ViewBindings.findChildViewById(rootView, id);
      if (cardSunum == null) {
        break missingId;
      }
      // The card is found as a plain View and only then handed to ItemDocumentTypeBinding.bind, so
      // a card is bound only after its own lookup succeeds.
      ItemDocumentTypeBinding binding_cardSunum = ItemDocumentTypeBinding.bind(cardSunum);

      id = R.id.cardTablo;
      View cardTablo = ViewBindings.findChildViewById(rootView, id);
      if (cardTablo == null) {
        break missingId;
      }
      ItemDocumentTypeBinding binding_cardTablo = ItemDocumentTypeBinding.bind(cardTablo);

      id = R.id.cardYazi;
      View cardYazi = ViewBindings.findChildViewById(rootView, id);
      if (cardYazi == null) {
        break missingId;
      }
      ItemDocumentTypeBinding binding_cardYazi = ItemDocumentTypeBinding.bind(cardYazi);

      id = R.id.sheetTitle;
      TextView sheetTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a root of any other type throws
      // ClassCastException even when all five children were found.
      return new SheetNewDocumentBinding((LinearLayout) rootView, btnCloseSheet, binding_cardSunum,
          binding_cardTablo, binding_cardYazi, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
