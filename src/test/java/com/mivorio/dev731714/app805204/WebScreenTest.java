/*
 * Opens the web screen from the launcher's list and checks how its WebView client and chrome
 * client treat links, errors, back presses and geolocation. openFromLauncher finds the screen's
 * title in the launcher adapter, clicks it, and starts Html160416 with the intent that click
 * produced, so every test also covers the launcher entry. follow stands in for the WebView's own
 * link handling, and each helper idles the main looper so started activities, dialogs and toasts
 * are visible to the assertions.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web screen Html160416, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private Html160416 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i));
        }
        // indexOf returns -1 if the title is missing, and the click then fails before any test
        // runs.
        shadowOf(list).performItemClick(titles.indexOf(launcher.getString(R.string.Html160416_activity_title)));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(Html160416.class, started).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // The screen's own client, taken from the shadow so tests can call its callbacks directly.
        client = shadowOf(webView).getWebViewClient();
    }

    /** What the WebView does with a link: asks the screen, and loads it (into its history) unless the screen took it. */
    private boolean follow(String url) {
        boolean taken = client.shouldOverrideUrlLoading(webView, url);
        if (!taken) {
            webView.loadUrl(url);
            // The shadow does not add loaded URLs to history on its own, so each followed page is
            // pushed by hand for the back-press test.
            shadowOf(webView).pushEntryToHistory(url);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    private static String contentUrl(Html160416 activity) {
        return activity.getString(R.string.Html160416_webview_content);
    }

    @Test
    public void opensTitledWithItsShippedPage() throws Exception {
        assertEquals(activity.getString(R.string.Html160416_activity_title), activity.getTitle().toString());
        String url = contentUrl(activity);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Strips the asset URL prefix to get the asset path; a first read of zero or more means
        // the file exists and is not empty.
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() >= 0);
        }
    }

    /** Every link of the shipped page: web links stay in the view, the others start their app. */
    @Test
    public void linksOfThePageStayOrStartTheirApps() throws Exception {
        String page;
        try (Scanner s = new Scanner(activity.getAssets().open("Html160416/index.html"), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file.
            page = s.useDelimiter("\\A").next();
        }
        List<String> schemes = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (m.find()) {
            // An href without a colon is relative and is resolved against the page's asset folder
            // before its scheme is read.
            String url = m.group(1).contains(":") ? m.group(1) : "file:///android_asset/Html160416/" + m.group(1);
            String scheme = Uri.parse(url).getScheme();
            schemes.add(scheme);
            boolean taken = follow(url);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Web and file links must stay in the view: not taken, loaded, and no activity
            // started.
            if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
                assertFalse(url, taken);
                assertEquals(url, shadowOf(webView).getLastLoadedUrl());
                assertNull(url, started);
            } else if (scheme.equals("tel")) {
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                assertEquals("+15550100", started.getData().getSchemeSpecificPart());
            } else if (scheme.equals("intent")) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("https://www.example.org/", started.getDataString());
            } else {
                assertTrue(url, taken);
                assertEquals(url, started.getDataString());
                // smsto links send with SENDTO; every other remaining scheme opens with VIEW on
                // the link itself.
                assertEquals(url, scheme.equals("smsto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, started.getAction());
            }
        }
        // Fails if the shipped page stops covering any of these eleven schemes.
        assertTrue(schemes.toString(), schemes.containsAll(Arrays.asList("file", "http", "https", "tel",
                "sms", "smsto", "mailto", "geo", "market", "vnd.youtube", "intent")));
    }

    @Test
    public void linkWithoutAnAppShowsTheScreensToast() {
        // With activity checking on, starting an intent that no installed app resolves throws,
        // which forces each link down the screen's no-app path.
        shadowOf(activity.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:+15550100", activity.getString(R.string.dialer_not_available)},
                {"smsto:+15550100", activity.getString(R.string.no_app_found_to_open_url)},
                {"mailto:someone@example.org", activity.getString(R.string.no_email_clients_configured)},
                {"geo:48.8584,2.2945", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=com.example.app", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", activity.getString(R.string.no_app_found_to_open_url)},
                {"intent://www.example.org/#Intent;scheme=https;end",
                        activity.getString(R.string.failed_to_open_url, "intent://www.example.org/#Intent;scheme=https;end")},
        };
        for (String[] c : cases) {
            assertTrue(c[0], follow(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshAfterALoadErrorReloadsThePage() {
        ShadowWebView shadowWebView = shadowOf(webView);
        // Runs the first page's started and finished callbacks so the error below arrives after a
        // completed load.
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        String second = "file:///android_asset/Html160416/page2.html";
        follow(second);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", second);
        shadowOf(Looper.getMainLooper()).idle();
        // On the error the screen swaps in a blank page and shows a dialog.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh reloads the page that failed, not the blank page shown in its place.
        assertEquals(second, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughThePageHistoryThenLeaves() {
        // Puts the first page into the shadow's history, so one back press has a page to return
        // to.
        shadowOf(webView).pushEntryToHistory(contentUrl(activity));
        follow("file:///android_asset/Html160416/page2.html");

        pressBack();
        assertEquals(contentUrl(activity), webView.getUrl());
        assertFalse(activity.isFinishing());
        // With no earlier page left, back finishes the screen.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRenderProcessDiedLeaves() {
        // The client reports the dead renderer as handled; the back press then leaves at once
        // instead of using history.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both down and up are sent, so the back press is handled whichever of the two the screen
        // reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationRequestIsRefusedWhileGeolocationIsOff() {
        // The screen keeps geolocation off: the page's request is answered "no" at once, unasked.
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", page);
        assertEquals(Arrays.asList(false), answers);
        // No runtime permission is requested for the refusal.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void glideFindsTheAppsModule() {
        // The manifest parser is expected to list GlideConfiguration as the first module.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
    }
}
