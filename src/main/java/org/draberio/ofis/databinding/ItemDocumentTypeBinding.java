package org.draberio.ofis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.draberio.ofis.R;

/**
* ViewBinding for {@code R.layout.item_document_type}
*/
public final class ItemDocumentTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView typeIcon;

  @NonNull
  public final TextView typeSubtitle;

  @NonNull
  public final FrameLayout typeTile;

  @NonNull
  public final TextView typeTitle;

  private ItemDocumentTypeBinding(@NonNull LinearLayout rootView, @NonNull ImageView typeIcon,
      @NonNull TextView typeSubtitle, @NonNull FrameLayout typeTile, @NonNull TextView typeTitle) {
    this.rootView = rootView;
    this.typeIcon = typeIcon;
    this.typeSubtitle = typeSubtitle;
    this.typeTile = typeTile;
    this.typeTitle = typeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDocumentTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDocumentTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_document_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDocumentTypeBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup so the throw after the block names the missing view.
    int id;
    missingId: {
      id = R.id.typeIcon;
      ImageView typeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      id = R.id.typeSubtitle;
      TextView typeSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (typeSubtitle == null) {
        break missingId;
      }

      id = R.id.typeTile;
      FrameLayout typeTile = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (typeTile == null) {
        break missingId;
      }

      id = R.id.typeTitle;
      TextView typeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (typeTitle == null) {
        break missingId;
      }

      return new ItemDocumentTypeBinding((LinearLayout) rootView, typeIcon, typeSubtitle, typeTile,
          typeTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
