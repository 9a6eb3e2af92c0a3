/*
 * Shows the packaged help page in a WebView, using a tablet variant with a larger default font on
 * tablets, and wires optional browse and rate buttons plus a required close button. Link taps are
 * intercepted: mail and web links go to an external app, the browse and rate schemes go to the
 * dialog helper, and any other link loads inside the WebView itself.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public abstract class HelpActivity extends BaseGameActivity {

    public static class HelpViews {
        public WebView webView;
        public ImageButton closeButton;

        public Button browseButton = null;
        public Button rateButton = null;
    }

    protected abstract HelpViews createViews();

    private class HelpLinkClient extends WebViewClient {

        /**
         * Returns true when the link is handled here, so the WebView does not load it; a mail or
         * web link with no app to open it still counts as handled, and the resolveActivity check
         * keeps such an intent from being started.
         */
        private boolean handleUri(Uri uri) {
            boolean done = false;

            com.valrino.PixLib.DialogHelper dialogs =
                    getConfig().createDialogHelper(HelpActivity.this);

            String name = uri.getScheme();
            // A relative link has no scheme, gives null and falls through to false, so the WebView
            // loads it.
            if (name != null) {
                if (name.equals("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(uri);

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    done = true;
                } else if (name.equals("http") || name.equals("https")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    done = true;
                } else if (name.equals("browse")) {
                    if (dialogs.canBrowse())
                        dialogs.browse(HelpActivity.this);
                    done = true;
                } else if (name.equals("rate")) {
                    if (dialogs.canOpenRatePage())
                        dialogs.openRatePage(HelpActivity.this, null);
                    done = true;
                }
            }

            return done;
        }

        /**
         * Android calls the String form on older releases and the WebResourceRequest form from API
         * 24; both share handleUri.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            return handleUri(uri);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HelpViews views = createViews();
        // Layouts may omit the browse and rate buttons; the close button must exist.
        if (views.browseButton != null)
            views.browseButton.setOnClickListener(onBrowseClick);

        if (views.rateButton != null)
            views.rateButton.setOnClickListener(onRateClick);

        views.closeButton.setOnClickListener(onCloseClick);

        // load the help page that fits the device
        if (display.isTablet()) {
            views.webView.getSettings().setDefaultFontSize(18);
            views.webView.loadUrl("file:///android_asset/help/Help-tablet.html");
        } else
            views.webView.loadUrl("file:///android_asset/help/Help-phone.html");
        views.webView.setWebViewClient(new HelpLinkClient());

    }

}
