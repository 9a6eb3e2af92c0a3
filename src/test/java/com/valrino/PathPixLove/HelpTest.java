/*
 * Tests the Help screen: which asset page and font size it loads, and how its WebViewClient
 * handles link schemes. Custom browse: and rate: links, and the store button, open market URIs.
 * mailto links start only when an activity resolves them. Other web links are consumed without
 * starting anything in the test environment. Asset links are left to the WebView. One test swaps
 * AppConfig's static store for one treated as absent and restores the field afterwards.
 */
package com.valrino.PathPixLove;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrino.PixLib.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
    /**
     * The store search URI that both the more-games link and the store button are expected to
     * open.
     */
    static final String MORE_GAMES = "market://search?q=pub:Valrino";

    @Test
    public void helpButtonOpensThePhonePageWhoseStoreLinksAndButtonsWork()
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        toc.findViewById(R.id.helpButton).performClick();
        Intent open = shadowOf(toc).getNextStartedActivity();
        assertEquals(Help.class.getName(), open.getComponent().getClassName());
        Help help = Robolectric.buildActivity(Help.class, open).setup().get();
        WebView web = help.findViewById(R.id.helpWeb);
        // Without the sw600dp qualifier, the phone page is loaded.
        assertEquals("file:///android_asset/help/Help-phone.html", shadowOf(web).getLastLoadedUrl());

        // Returning true means the client handled the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "browse:more-games"));
        assertEquals(MORE_GAMES, started(help));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rate:pathpix-love"));
        assertEquals("market://details?id=com.valrino.PathPixLove", started(help));
        // The store button opens the same URI as the browse:more-games link.
        help.findViewById(R.id.storeButton).performClick();
        assertEquals(MORE_GAMES, started(help));
        help.findViewById(R.id.backButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void mailAndWebLinksStartTheirIntentOnlyWhenOneResolves()
    {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        WebView web = help.findViewById(R.id.helpWeb);
        WebViewClient client = shadowOf(web).getWebViewClient();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
        // Registers an activity for this exact mailto intent, so the package manager reports that
        // it resolves.
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "mail.app.Compose";
        shadowOf(help.getPackageManager()).addResolveInfoForIntent(mail, mailer);

        // The started intent is a SENDTO carrying the same mailto data.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        Intent sent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(mail.getData(), sent.getData());
        // The link is consumed, but no activity is registered for it here, so nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/pathpix"));
        assertNull(shadowOf(help).getNextStartedActivity());
        // A returned false lets the WebView load asset pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/help/Help-phone.html"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLoadsTheTabletPageInTheLargerFont()
    {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        WebView web = help.findViewById(R.id.helpWeb);
        assertEquals("file:///android_asset/help/Help-tablet.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(18, web.getSettings().getDefaultFontSize());
    }

    @Test
    public void withoutAStoreTheButtonIsHiddenAndStoreLinksStartNothing() throws Exception
    {
        // Replaces the private static store field with a StoreInfo that the assertions below
        // expect Help to treat as having no store.
        Field store = AppConfig.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, StoreInfo.create("Google Play", "", ""));
        try
        {
            Help help = Robolectric.buildActivity(Help.class).setup().get();
            assertEquals(View.GONE, help.findViewById(R.id.storeButton).getVisibility());
            assertEquals(View.GONE, help.findViewById(R.id.storeButtonBox).getVisibility());
            WebView web = help.findViewById(R.id.helpWeb);
            // The links are still consumed, but with this store neither one starts an activity.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rate:pathpix-love"));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "browse:more-games"));
            assertNull(shadowOf(help).getNextStartedActivity());
        }
        finally
        {
            // Runs in finally, so the static field is reset even when an assertion fails and later
            // tests do not see the replacement.
            store.set(null, null);
        }
    }

    static String started(android.app.Activity activity)
    {
        // Throws a NullPointerException if no activity was started, which fails the calling test.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }
}
