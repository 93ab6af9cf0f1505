/*
 * Builds the About settings screen. It inflates the layout, turns three HTML string resources into
 * tappable link text, and shows the app's version name. In single-pane mode it also sets the
 * action bar title and installs an Up handler that pops this screen off the back stack.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;

public class AboutSettingsFragment extends BaseChatFragmentWithoutRetry {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View contentView = inflater.inflate(R.layout.fragment_settings_about, container, false);

    // Each link string is parsed with Html.fromHtml. LinkMovementMethod is what lets the anchors
    // in the resulting span react to taps.
    supportView = (TextView)contentView.findViewById(R.id.support_link);
    String formattedLink = getString(R.string.settings_about_support);
    Spanned span = Html.fromHtml(formattedLink);
    supportView.setText(span);
    supportView.setMovementMethod(LinkMovementMethod.getInstance());

    licenseView = (TextView)contentView.findViewById(R.id.license_link);
    formattedLink = getString(R.string.settings_about_license);
    span = Html.fromHtml(formattedLink);
    licenseView.setText(span);
    licenseView.setMovementMethod(LinkMovementMethod.getInstance());

    termsView = (TextView)contentView.findViewById(R.id.terms_link);
    formattedLink = getString(R.string.settings_about_terms);
    span = Html.fromHtml(formattedLink);
    termsView.setText(span);
    termsView.setMovementMethod(LinkMovementMethod.getInstance());

    versionView = (TextView)contentView.findViewById(R.id.version);
    try {
      PackageManager pm = getActivity().getPackageManager();
      // Flags of 0 request no extra package data, since only versionName is read.
      PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
      String version = info.versionName;
      versionView.setText("Bleep " + version);

    } catch(PackageManager.NameNotFoundException e) {
      // If the app's own package cannot be found, the error is logged and the label falls back to
      // "Bleep" with no version.
      err(e);
      versionView.setText("Bleep");
    }
    return contentView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Opts this fragment into the activity's options menu callbacks.
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // In dual-pane mode neither the action bar title nor an Up handler is set here.
    if (!isDualPane()) {
      setupActionBar();
      setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
        @Override
        public boolean onUpPressed(boolean bHoriz) {
          // POP_BACK_STACK_INCLUSIVE removes the SETTINGS_ABOUT entry as well as everything above
          // it, so Up leaves this screen. Returning true marks the press as handled.
          getFragmentManager().popBackStack(ChatActivity.DetailFragment.SETTINGS_ABOUT.tag(),
              FragmentManager.POP_BACK_STACK_INCLUSIVE);
          return true;
        }});
    }
  }

  private void setupActionBar() {
    // Repeats the dual-pane check, so the method stays harmless if it is called from elsewhere.
    if (!isDualPane()) {
      ActionBar actionBar = getActionBar();
      actionBar.setTitle(getString(R.string.settings_about_title));
    }
  }

  /**
   * These fields are assigned only in onCreateView.
   */
  private TextView supportView;
  private TextView termsView;
  private TextView licenseView;
  private TextView versionView;
}
