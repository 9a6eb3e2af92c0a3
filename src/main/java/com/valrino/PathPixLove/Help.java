/*
 * Builds the help screen's views and offers the store button only when the store helper reports it
 * available; otherwise the button is hidden, along with its surrounding box when the layout has
 * one.
 */
package com.valrino.PathPixLove;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.HelpActivity;

public class Help extends HelpActivity {

    @Override
    public GameCallbacks getConfig() { return AppConfig.getInstance(); }

    @Override
    protected HelpViews createViews()
    {
        setContentView(R.layout.help_page);
        HelpViews hv = new HelpViews();
        hv.closeButton = (ImageButton) findViewById(R.id.backButton);
        hv.webView = (WebView) findViewById(R.id.helpWeb);

        View btn = findViewById(R.id.storeButton);
        if (getConfig().createDialogHelper(this).isAvailable())
        {
            hv.browseButton = (Button) btn;
        }
        else
        {
            // browseButton stays unset in this branch.
            btn.setVisibility(View.GONE);

            btn = findViewById(R.id.storeButtonBox);
            if (btn != null)
            {
                btn.setVisibility(View.GONE);
            }
        }

        return hv;
    }
}
