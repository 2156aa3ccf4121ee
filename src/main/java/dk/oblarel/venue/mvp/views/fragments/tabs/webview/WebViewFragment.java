/*
 * Hosts one web page per tab in a WebView built in code. The page URL travels in the fragment
 * arguments, so a recreated fragment loads the same page. Link loads go through openPrivatraLink.
 * File inputs go through showFileChooser, which keeps the page's callback and a camera file URI in
 * fields until onActivityResult answers the callback and clears it. The chooser is started from
 * the activity, so this fragment only sees the result if the activity passes it on.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.mvp.views.activities.MyPrivatraActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.widget.webview.PrivatraUrlParser;
import dk.oblarel.venue.widget.webview.VenueWebViewHelper;

/**
 * Web view tab: the tab's page. A link in the club's Privatra app scheme opens the Privatra
 * wallet when the club enables it. A file input offers the camera beside the file pickers; the
 * chooser's answer comes back as request 10000 through the activity.
 */
public class WebViewFragment extends Fragment {

    private static final String ARGUMENT_URL = "ARGUMENT_URL";
    /**
     * The request code the chooser is started with; onActivityResult ignores results with any
     * other code.
     */
    public static final int REQUEST_FILE_CHOOSER = 10000;

    /**
     * The page's pending file-input callback: set by showFileChooser and set back to null once
     * onActivityResult has answered it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The file the camera is told to write into; it is what the page gets when the chooser returns
     * OK with no data URI. When the helper returns null, no camera option is offered.
     */
    private Uri mCameraUri;

    public static Fragment newInstance(TabConfiguration tabConfiguration) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        // The URL is read once, here, and later views are built from the stored argument.
        arguments.putString(ARGUMENT_URL, tabConfiguration.getUrl());
        fragment.setArguments(arguments);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VenueWebViewHelper.cleanWebviewFilesDir(requireContext());
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // true stops the WebView from loading the URL itself. false lets every other link
                // load in place.
                return openPrivatraLink(request.getUrl());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // true tells the WebView that the callback was taken over and will be answered
                // later.
                return showFileChooser(filePathCallback, fileChooserParams);
            }
        });
        // requireArguments throws when no arguments were set, so the fragment has to be made
        // through newInstance.
        webView.loadUrl(requireArguments().getString(ARGUMENT_URL));
        return webView;
    }

    private boolean openPrivatraLink(Uri uri) {
        ClubConfiguration club = ClubConfigurationService.getSelectedClub(requireContext());
        if (club == null || !Boolean.TRUE.equals(club.getEnabledPrivatra()) || !uri.getScheme().equals(club.getPrivaTraAppScheme())) {
            return false;
        }
        // The SDK host and scheme come from the club configuration, and the whole link string goes
        // to PrivatraUrlParser.
        startActivity(MyPrivatraActivity.newInstance(requireContext(), club.getPrivaTraSdkHost(),
                club.getPrivaTraAppScheme(), PrivatraUrlParser.parse(uri.toString())));
        return true;
    }

    private boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A callback that is still pending gets a null (cancel) answer before it is replaced, so
        // no page callback is left unanswered.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        // createIntent builds the picker intent from the page's file input (accepted types, single
        // or multiple). A null title leaves the chooser with the system's default title.
        Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), null);
        // A new file is made for each chooser, whether or not the camera is then picked.
        mCameraUri = VenueWebViewHelper.createTempWebviewFile(requireContext());
        if (mCameraUri != null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the picture into this URI and may return no
            // data. That is why onActivityResult falls back to mCameraUri.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            // Lets the camera app write to the URI it was handed.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // EXTRA_INITIAL_INTENTS lists the camera as an extra entry beside the pickers the
            // chooser finds itself.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        requireActivity().startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
        return true;
    }

    /**
     * A picked file, or else the camera's picture, goes to the page's file input; a cancel gives
     * it nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, or results with no page waiting, are dropped.
        if (requestCode != REQUEST_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // A picked file returns its URI as data, so it takes precedence. A camera shot usually
        // returns no data URI and falls to the next branch. Any result other than OK leaves result
        // null.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        } else if (resultCode == Activity.RESULT_OK && mCameraUri != null) {
            result = new Uri[]{mCameraUri};
        }
        // A null array tells the page that nothing was chosen.
        mFilePathCallback.onReceiveValue(result);
        // Cleared so that a later result with this code is ignored, and the next chooser does not
        // answer a stale callback.
        mFilePathCallback = null;
    }
}
