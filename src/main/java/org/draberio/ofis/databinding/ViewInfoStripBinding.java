/*
 * Wraps the view_info_strip layout, whose root LinearLayout is also exposed as infoStrip, together
 * with a close ImageButton and a text view inside it. inflate inflates the layout and passes it to
 * bind. bind looks up the two children by ID and either returns the holder or throws a
 * NullPointerException naming the first missing ID.
 */
package org.draberio.ofis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.draberio.ofis.R;

/**
* ViewBinding for {@code R.layout.view_info_strip}
*/
public final class ViewInfoStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout infoStrip;

  @NonNull
  public final ImageButton infoStripClose;

  @NonNull
  public final TextView infoStripText;

  private ViewInfoStripBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout infoStrip,
      @NonNull ImageButton infoStripClose, @NonNull TextView infoStripText) {
    this.rootView = rootView;
    this.infoStrip = infoStrip;
    this.infoStripClose = infoStripClose;
    this.infoStripText = infoStripText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInfoStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInfoStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and attaching happens separately, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_info_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInfoStripBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root layout itself is the info strip
      LinearLayout infoStrip = (LinearLayout) rootView;
      // The cast above runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException instead of the missing-ID exception.
      id = R.id.infoStripClose;
      ImageButton infoStripClose = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (infoStripClose == null) {
        break missingId;
      }

      id = R.id.infoStripText;
      TextView infoStripText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (infoStripText == null) {
        break missingId;
      }

      // rootView and infoStrip receive the same object, so getRoot() and the infoStrip field refer
      // to one view.
      return new ViewInfoStripBinding((LinearLayout) rootView, infoStrip, infoStripClose,
          infoStripText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
