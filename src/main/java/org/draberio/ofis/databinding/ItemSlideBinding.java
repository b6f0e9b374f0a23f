/*
 * Turns the item_slide layout into a typed holder for its root LinearLayout and three children:
 * the EditText fields slideTitle and slideBody and the TextView slideLabel. Both inflate overloads
 * inflate the layout and pass the result to bind. bind finds each child by ID and builds the
 * holder, and it can also be called alone on a view inflated elsewhere.
 */
package org.draberio.ofis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.draberio.ofis.R;

/**
* ViewBinding for {@code R.layout.item_slide}
*/
public final class ItemSlideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText slideBody;

  @NonNull
  public final TextView slideLabel;

  @NonNull
  public final EditText slideTitle;

  private ItemSlideBinding(@NonNull LinearLayout rootView, @NonNull EditText slideBody,
      @NonNull TextView slideLabel, @NonNull EditText slideTitle) {
    this.rootView = rootView;
    this.slideBody = slideBody;
    this.slideLabel = slideLabel;
    this.slideTitle = slideTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSlideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that fit it, and attaching is done
    // separately below, so attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSlideBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block while id still holds that view's ID, so the
    // exception names the first missing view in check order; for example, with slideBody found and
    // slideLabel absent, the message names slideLabel and slideTitle is never looked up.
    missingId: {
      id = R.id.slideBody;
      EditText slideBody = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (slideBody == null) {
        break missingId;
      }

      id = R.id.slideLabel;
      TextView slideLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (slideLabel == null) {
        break missingId;
      }

      id = R.id.slideTitle;
      EditText slideTitle = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (slideTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemSlideBinding((LinearLayout) rootView, slideBody, slideLabel, slideTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
