/*
 * Exercises how the splash screen routes its two entry points: a plain launch and an app link. A
 * plain launch hands the site to a browser, or shows a toast when no browser can be found, and
 * then finishes. An app link first passes through DeepLinkActivity and then SplashActivity, which
 * asks for storage access. The reply to that request decides whether the upload screen opens with
 * the link's parameters or a message is shown instead. Each scenario drives the real activities
 * under Robolectric and reads what they start or toast.
 */
package belretia.jeancoutu.uploader.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.deeplink.DeepLinkActivity;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Carries every query parameter the upload flow reads, so the grant test can check that each
     * one reaches the upload screen unchanged.
     */
    private static final Uri LINK = Uri.parse("photoup://uploader.example/androidUploader?module=Photoset"
            + "&projectKey=P1&productKey=K1&classCode=C1&groupKey=G1&culture=fr&maxResize=900&productHeight=10"
            + "&productWidth=20&sessionId=S1&productId=9&themeId=T1&closeUrl=close");

    /**
     * setup() runs create, start and resume, so by the time this returns the splash has already
     * made its routing decision.
     */
    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void launcherOpensTheSiteInABrowserAndFinishes() {
        // Robolectric resolves no activity for a view intent unless one is registered, so this
        // fake browser is what lets the splash find one for the site address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photo-store.example/")), browser);

        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // The started intent must carry the site address and the app's own package as the browser
        // application id, and the splash must finish right after handing off.
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals("http://photo-store.example/", opened.getDataString());
        assertEquals(splash.getPackageName(), opened.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherWithoutABrowserSaysSoAndFinishes() {
        // With no ResolveInfo registered, nothing can handle the site address, so the splash
        // starts nothing, toasts the no-browser string and still finishes.
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(splash.getString(R.string.device_has_no_browser_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    /** Plays the link through the manifest's handler, as the system delivers it. */
    private SplashActivity openLink() {
        // The handler is not expected to show anything itself; the test only takes the explicit
        // intent it forwards to SplashActivity.
        DeepLinkActivity handler = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, LINK)).setup().get();
        Intent toSplash = shadowOf(handler).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        SplashActivity splash = launch(toSplash);
        // The splash must ask for external storage read access before it can go on, so every link
        // test starts from this pending request.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        return splash;
    }

    @Test
    public void linkOpensTheUploadScreenWithEveryParamOnceStorageIsGranted() {
        SplashActivity splash = openLink();
        // The result is delivered by hand with request code 4, as the system would after the user
        // answers the dialog.
        splash.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent upload = shadowOf(splash).getNextStartedActivity();
        assertEquals(ImagesUploadActivity.class.getName(), upload.getComponent().getClassName());
        HashMap<?, ?> params = (HashMap<?, ?>) upload.getSerializableExtra("extra_params");
        // Compares each query name in LINK with the value in the extra_params map, so a dropped or
        // renamed parameter fails with that parameter's name.
        for (String name : LINK.getQueryParameterNames()) {
            assertEquals(name, LINK.getQueryParameter(name), params.get(name));
        }
        assertTrue(splash.isFinishing());
    }

    @Test
    public void linkWithStorageRefusedShowsTheMessageAndNoUploadScreen() {
        SplashActivity splash = openLink();
        splash.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs anything the refusal posted to the main thread before the started intents and the
        // toast are read.
        ShadowLooper.idleMainLooper();

        // Drains every started intent; any that remain must be implicit ones with no component,
        // which proves no explicit screen such as the upload screen was opened.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertEquals(splash.getString(R.string.allow_storage_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkAfterAnEarlierRefusalExplainsAndAsksAgain() {
        // Marks the permission as refused once before, so the rationale toast has to appear while
        // the link is being opened, before any answer arrives.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        SplashActivity splash = openLink();
        assertEquals(splash.getString(R.string.allow_storage_permission), ShadowToast.getTextOfLatestToast());
    }
}
