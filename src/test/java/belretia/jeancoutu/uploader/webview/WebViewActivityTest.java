/*
 * Checks the in-app web view screen: the page it loads, its toolbar logo, its progress bar and
 * refresh button, and how the back key moves through history. It also checks how taps on links are
 * handled. App links leave the web view and travel through DeepLinkActivity and SplashActivity to
 * the upload screen, flagged as coming from the web view. Other web links load in place. open()
 * must run before the web view and its shadow fields are used.
 */
package belretia.jeancoutu.uploader.webview;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.deeplink.DeepLinkActivity;
import belretia.jeancoutu.uploader.splash.SplashActivity;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "https://photos.example/shop";
    private WebViewActivity activity;
    private WebView web;
    private ShadowWebView shadow;

    private void open() {
        Application app = RuntimeEnvironment.getApplication();
        // visible() attaches the window so that view clicks and the web view's callbacks behave as
        // they do on screen.
        activity = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.intent(app, PAGE)).setup().visible().get();
        // Runs the work posted while the screen started, including the initial page load, before
        // the loaded address is read.
        ShadowLooper.idleMainLooper();
        web = activity.findViewById(R.id.webview);
        shadow = shadowOf(web);
    }

    private Intent next(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void loadsThePageAndAppLinksReopenTheUploadFlowFlagged() {
        // Storage is granted up front, so the splash opens the upload screen straight away instead
        // of waiting for a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(R.drawable.logo_toolbar, shadowOf(toolbar.getLogo()).getCreatedFromResId());

        String link = "photoup://uploader.example/androidUploader?module=Photoset&projectKey=P1";
        // Returning true means the web view does not load the app link itself; it starts a view
        // intent that must resolve to DeepLinkActivity through the manifest.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent view = next(activity);
        assertEquals(DeepLinkActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        DeepLinkActivity handler = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        Intent toSplash = next(handler);
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        Intent upload = next(splash);
        assertEquals(ImagesUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The flag set by the link chain tells the upload screen that it was reached from the web
        // view.
        assertTrue(upload.getBooleanExtra(SplashActivity.EXTRA_FROM_WEBVIEW, false));
    }

    @Test
    public void progressRefreshBackAndOtherLinks() {
        open();
        ProgressBar bar = activity.findViewById(R.id.wv_progress_bar);
        // The bar follows each progress value and is hidden at 100, but it shows again as soon as
        // a lower value arrives for the next load.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());

        activity.findViewById(R.id.action_refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // Ordinary links are intercepted and loaded into the same web view with the address
        // unchanged, including one with a space, and no activity is started for them.
        for (String url : new String[]{"https://photos.example/next", "https://photos.example/a b"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadow.getLastLoadedUrl());
        }
        assertNull(next(activity));

        // Two history entries allow exactly one step back. The second back press finds no history
        // left, so the screen finishes instead of calling goBack again.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://photos.example/next");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
