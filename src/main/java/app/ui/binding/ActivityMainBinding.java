/*
 * Turns the inflated main activity layout into a holder of typed view references. inflate builds
 * the view tree from the layout resource and optionally attaches it to a parent, then bind looks
 * up every required child by ID and passes them all to the private constructor in one call. Either
 * the object is fully populated or bind throws, so every public field is non-null once an instance
 * exists. Fields are final and set once, and the holder keeps no other state.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.solrara.cloud.R;
import cn.solrara.cloud.ui.WebSwipeRefreshLayout;

public final class ActivityMainBinding {
  /**
   * The layout's top-level view; bind casts it to FrameLayout, so a root of another type fails
   * there with ClassCastException before any instance is built.
   */
  private final FrameLayout rootView;

  public final ScrollView backgroundSettingsView;

  public final Button bgBackButton;

  public final Button bgStepAutostartButton;

  public final TextView bgStepAutostartStatus;

  public final Button bgStepBatteryButton;

  public final TextView bgStepBatteryStatus;

  public final Button bgStepNotificationButton;

  public final TextView bgStepNotificationStatus;

  public final TextView errorDetail;

  public final Button errorRetry;

  public final TextView errorTitle;

  public final LinearLayout errorView;

  public final Button permEnableButton;

  public final TextView permGuideFooter;

  public final Button permQuitButton;

  public final TextView permVendorHint;

  public final ScrollView permissionGuide;

  public final ProgressBar progressBar;

  public final WebSwipeRefreshLayout swipeRefresh;

  public final WebView webView;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; it only stores references.
   */
  private ActivityMainBinding(FrameLayout rootView,
      ScrollView backgroundSettingsView, Button bgBackButton,
      Button bgStepAutostartButton, TextView bgStepAutostartStatus,
      Button bgStepBatteryButton, TextView bgStepBatteryStatus,
      Button bgStepNotificationButton, TextView bgStepNotificationStatus,
      TextView errorDetail, Button errorRetry, TextView errorTitle,
      LinearLayout errorView, Button permEnableButton,
      TextView permGuideFooter, Button permQuitButton,
      TextView permVendorHint, ScrollView permissionGuide,
      ProgressBar progressBar, WebSwipeRefreshLayout swipeRefresh,
      WebView webView) {
    this.rootView = rootView;
    this.backgroundSettingsView = backgroundSettingsView;
    this.bgBackButton = bgBackButton;
    this.bgStepAutostartButton = bgStepAutostartButton;
    this.bgStepAutostartStatus = bgStepAutostartStatus;
    this.bgStepBatteryButton = bgStepBatteryButton;
    this.bgStepBatteryStatus = bgStepBatteryStatus;
    this.bgStepNotificationButton = bgStepNotificationButton;
    this.bgStepNotificationStatus = bgStepNotificationStatus;
    this.errorDetail = errorDetail;
    this.errorRetry = errorRetry;
    this.errorTitle = errorTitle;
    this.errorView = errorView;
    this.permEnableButton = permEnableButton;
    this.permGuideFooter = permGuideFooter;
    this.permQuitButton = permQuitButton;
    this.permVendorHint = permVendorHint;
    this.permissionGuide = permissionGuide;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.webView = webView;
  }

  /**
   * Returns the root exactly as it was bound; no lookup happens here.
   */
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand with no parent and no attachment, so the layout is inflated without parent layout
   * parameters.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately keeps the return value the inflated root
    // itself, whichever way attachToParent is set; a non-null parent still supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every view is required. Lookups run in field order, and the first null result from findViewById
   * leaves the labeled block with id still set to that view's ID.
   */
  public static ActivityMainBinding bind(View rootView) {
    int id;
    // The labeled block lets each failed lookup jump past the return to the shared error path
    // below with a single break, instead of repeating the throw twenty times.
    missingId: {
      id = R.id.backgroundSettingsView;
      // findViewById searches the whole subtree under rootView, not just its direct children; the
      // cast throws ClassCastException if a view with this ID has another type, and the null check
      // does not catch that.
      ScrollView backgroundSettingsView = (ScrollView) rootView.findViewById(id);
      if (backgroundSettingsView == null) {
        break missingId;
      }

      id = R.id.bgBackButton;
      Button bgBackButton = (Button) rootView.findViewById(id);
      if (bgBackButton == null) {
        break missingId;
      }

      id = R.id.bgStepAutostartButton;
      Button bgStepAutostartButton = (Button) rootView.findViewById(id);
      if (bgStepAutostartButton == null) {
        break missingId;
      }

      id = R.id.bgStepAutostartStatus;
      TextView bgStepAutostartStatus = (TextView) rootView.findViewById(id);
      if (bgStepAutostartStatus == null) {
        break missingId;
      }

      id = R.id.bgStepBatteryButton;
      Button bgStepBatteryButton = (Button) rootView.findViewById(id);
      if (bgStepBatteryButton == null) {
        break missingId;
      }

      id = R.id.bgStepBatteryStatus;
      TextView bgStepBatteryStatus = (TextView) rootView.findViewById(id);
      if (bgStepBatteryStatus == null) {
        break missingId;
      }

      id = R.id.bgStepNotificationButton;
      Button bgStepNotificationButton = (Button) rootView.findViewById(id);
      if (bgStepNotificationButton == null) {
        break missingId;
      }

      id = R.id.bgStepNotificationStatus;
      TextView bgStepNotificationStatus = (TextView) rootView.findViewById(id);
      if (bgStepNotificationStatus == null) {
        break missingId;
      }

      id = R.id.errorDetail;
      TextView errorDetail = (TextView) rootView.findViewById(id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.errorRetry;
      Button errorRetry = (Button) rootView.findViewById(id);
      if (errorRetry == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = (TextView) rootView.findViewById(id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = (LinearLayout) rootView.findViewById(id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.permEnableButton;
      Button permEnableButton = (Button) rootView.findViewById(id);
      if (permEnableButton == null) {
        break missingId;
      }

      id = R.id.permGuideFooter;
      TextView permGuideFooter = (TextView) rootView.findViewById(id);
      if (permGuideFooter == null) {
        break missingId;
      }

      id = R.id.permQuitButton;
      Button permQuitButton = (Button) rootView.findViewById(id);
      if (permQuitButton == null) {
        break missingId;
      }

      id = R.id.permVendorHint;
      TextView permVendorHint = (TextView) rootView.findViewById(id);
      if (permVendorHint == null) {
        break missingId;
      }

      id = R.id.permissionGuide;
      ScrollView permissionGuide = (ScrollView) rootView.findViewById(id);
      if (permissionGuide == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      WebSwipeRefreshLayout swipeRefresh = (WebSwipeRefreshLayout) rootView.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = (WebView) rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when no break fired, so every argument is non-null. The argument order must
      // match the constructor's parameter order, because several neighbours share a type and a
      // swap would still compile.
      return new ActivityMainBinding((FrameLayout) rootView, backgroundSettingsView, bgBackButton,
          bgStepAutostartButton, bgStepAutostartStatus, bgStepBatteryButton, bgStepBatteryStatus,
          bgStepNotificationButton, bgStepNotificationStatus, errorDetail, errorRetry, errorTitle,
          errorView, permEnableButton, permGuideFooter, permQuitButton, permVendorHint,
          permissionGuide, progressBar, swipeRefresh, webView);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full resource
    // name (package, type and entry), for example one ending in "id/errorRetry", so the message
    // names the view rather than a number. It throws Resources.NotFoundException if the ID is
    // unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partially bound holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
