/*
 * Binds the activity_maps layout to typed fields: a FrameLayout root holding a ProgressBar, an
 * osmdroid MapView and a TextView. Both inflate variants end in bind. bind looks the three
 * children up by id in a fixed order and returns a binding holding all of them, or throws for the
 * first one it cannot find.
 */
package com.ixmeno.wifilight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixmeno.wifilight.R;

import org.osmdroid.views.MapView;

public final class ActivityMapsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final MapView map;

  @NonNull
  public final TextView privacyPolicy;

  private ActivityMapsBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar loader,
      @NonNull MapView map, @NonNull TextView privacyPolicy) {
    this.rootView = rootView;
    this.loader = loader;
    this.map = map;
    this.privacyPolicy = privacyPolicy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand only when asked, so one code path serves
    // both the attached and the detached case.
    View root = inflater.inflate(R.layout.activity_maps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing one can be reported
    int id;
    // Each failed lookup breaks out of this labelled block straight to the error below, skipping
    // the constructor; the return runs only when all three views are found.
    missingId: {
      id = R.id.loader;
      ProgressBar loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type fails this cast.
      return new ActivityMapsBinding((FrameLayout) rootView, loader, map, privacyPolicy);
    }
    // getResourceName turns the numeric id back into its full resource name, so the exception
    // names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
