/*
 * Drives the image upload screen end to end under Robolectric against the Device server. Each test
 * opens the screen with a fixed parameter map plus a per-test project key. It queues images
 * through the picker result, starts the upload from the toolbar action and waits on the snackbar
 * text. It then checks the files and sidecar properties that landed under Device.DATA, followed by
 * the browser or web view screen started about a second later. setUp must run first so the server,
 * its settings and a Wi-Fi network are in place before any screen opens.
 */
package belretia.jeancoutu.uploader.upload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.picker.ImagesPickerActivity;
import belretia.jeancoutu.uploader.webview.WebViewActivity;
import standin.Device;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesUploadActivityTest {
    /**
     * Bytes written into every picked file; sent() compares the received copy against them byte
     * for byte.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own key and its own
     * uploads/<key> directory under Device.DATA.
     */
    private final String key = "P" + System.nanoTime();
    /**
     * Holds one entry per change of the info text, combining the percent label with the new info
     * text, for example "50% Uploading 1/2".
     */
    private final List<String> progress = new ArrayList<>();
    private ActivityController<ImagesUploadActivity> controller;

    /**
     * Calling settings with no pairs gives each test the server's plain behaviour; tests that need
     * a rule such as a refused file set it before opening the screen.
     */
    @Before
    public void setUp() throws Exception {
        Device.startServer();
        Device.settings();
        network(ConnectivityManager.TYPE_WIFI);
    }

    private ImagesUploadActivity open(String module, boolean fromWebview) {
        HashMap<String, String> p = new HashMap<>();
        // Flat name/value pairs folded into the map below, two entries at a time; module and the
        // project key vary per test, and the rest are fixed.
        String[] kv = {"module", module, "projectKey", key, "productKey", "K1", "classCode", "C1", "productId", "9",
                "culture", "fr", "sessionId", "S1", "groupKey", "G1", "closeUrl", "close", "themeId", "T1"};
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        controller = Robolectric.buildActivity(ImagesUploadActivity.class, ImagesUploadActivity.intent(ctx, p, fromWebview)).setup();
        ImagesUploadActivity a = controller.get();
        // The watcher is attached after setup, so only changes made once the screen is showing are
        // recorded.
        a.progressInfoTv.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { progress.add(a.progressPercentTv.getText() + " " + s); }
        });
        // Advances the virtual clock by 100 ms so work the screen posts while starting has run
        // before the test goes on.
        idle(100);
        return a;
    }

    private ImageItem image(long id, String name) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        Files.write(f.toPath(), PNG);
        return new ImageItem(id, name, f.getPath());
    }

    /**
     * Clicks the add button, checks that the picker was started, then plays the return from it.
     * The screen is paused and stopped, the result with the image set is delivered, and then it is
     * restarted and resumed, as when a real picker closes. Passing no items still runs the whole
     * round trip.
     */
    private void pick(ImagesUploadActivity a, ImageItem... items) {
        a.addImagesFab.performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagesPickerActivity.class.getName(), picker.getComponent().getClassName());
        controller.pause().stop();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ImagesPickerActivity.EXTRA_IMAGES, new HashSet<>(Arrays.asList(items))));
        controller.restart().resume();
        idle(100);
    }

    private void network(int type) {
        // A negative type clears the active network to simulate being offline; any other value
        // installs a connected network of that type.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sleeps in real time between idles of the main looper, so work not driven by that looper can
     * finish. It gives up after 500 rounds of 20 ms, about 10 seconds, and then fails the
     * assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean canUpload(ImagesUploadActivity a) {
        return a.toolbar.getMenu().findItem(R.id.action_upload).isVisible();
    }

    private static void upload(ImagesUploadActivity a) {
        assertTrue(a.toolbar.getMenu().performIdentifierAction(R.id.action_upload, 0));
    }

    /**
     * Reads the text of the most recently added child of the snackbar container, which is the
     * latest snackbar shown.
     */
    private static String snack(ImagesUploadActivity a) {
        ViewGroup c = (ViewGroup) a.snackbarContainer;
        TextView t = c.getChildAt(c.getChildCount() - 1).findViewById(R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Returns null when the server stored nothing under this name for the current key. Otherwise
     * it checks the stored bytes against PNG and loads the fields that arrived with the file from
     * the .properties file beside it.
     */
    private Properties sent(String name) throws Exception {
        File f = new File(Device.DATA, "uploads/" + key + "/" + name);
        if (!f.exists()) return null;
        assertArrayEquals(PNG, Files.readAllBytes(f.toPath()));
        Properties p = new Properties();
        try (FileReader r = new FileReader(f.getPath() + ".properties")) {
            p.load(r);
        }
        return p;
    }

    @Test
    public void screenShowsTheHintOnceAndAddOpensThePicker() {
        ImagesUploadActivity a = open("Photoset", false);
        assertNotNull(a.toolbar.getLogo());
        // The hint appears only after a delay, so 300 ms are run before looking for it as the top
        // child of the decor view.
        idle(300);
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View hint = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(hint instanceof MaterialShowcaseView && hint.isShown());
        pick(a);
        assertNull(hint.getParent());
        // A second screen opened later in the same test must not show the hint again once it has
        // been dismissed by opening the picker.
        decor = (ViewGroup) open("Photoset", false).getWindow().getDecorView();
        idle(300);
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);
    }

    @Test
    public void queueMergesPicksDeletesAndAsksBeforeUploadingOnMobileData() throws Exception {
        ImagesUploadActivity a = open("Photoset", false);
        assertFalse(canUpload(a));
        ImageItem x = image(1, "a.png");
        pick(a, x, image(2, "b.png"));
        // Picking an item with id 1 again still leaves two rows, so a repeated pick merges with
        // the queued one instead of adding a duplicate.
        pick(a, image(1, "a.png"));
        assertEquals(2, a.recyclerView.getChildCount());
        assertTrue(canUpload(a));
        a.recyclerView.getChildAt(0).findViewById(R.id.upload_delete).performClick();
        idle(100);
        assertEquals(1, a.recyclerView.getChildCount());
        // With no network, starting the upload only shows the no-internet snackbar and never
        // reveals the progress section.
        network(-1);
        upload(a);
        idle(0);
        assertEquals(a.getString(R.string.no_internet_error), snack(a));
        assertEquals(View.GONE, a.uploadInfoSection.getVisibility());
        network(ConnectivityManager.TYPE_MOBILE);
        upload(a);
        // On mobile data the upload waits for this confirmation, and only the positive button lets
        // it go on.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.upload_not_wifi_warning_msg), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.getString(R.string.upload_success).equals(snack(a)));
        // One image is left after the delete; it is stored together with its .properties file,
        // which gives the two entries.
        assertEquals(2, new File(Device.DATA, "uploads/" + key).list().length);
    }

    @Test
    public void photosetUploadSendsTheKeysShowsProgressThenOpensTheBrowser() throws Exception {
        ImagesUploadActivity a = open("Photoset", false);
        pick(a, image(1, "a.png"), image(2, "b.png"));
        upload(a);
        await(() -> a.getString(R.string.upload_success).equals(snack(a)));
        // With two images the percent and counter advance per finished file: 0/2 at 0%, 1/2 at
        // 50%, 2/2 at 100%.
        assertEquals(Arrays.asList("0% Uploading 0/2", "50% Uploading 1/2", "100% Uploading 2/2"), progress);
        for (String name : new String[]{"a.png", "b.png"}) {
            Properties p = sent(name);
            assertEquals("K1", p.get("productKey"));
            assertEquals(key, p.get("projectKey"));
            assertEquals("Photoset", p.get("module"));
            assertEquals("C1", p.get("classCode"));
        }
        // Nothing opens at the moment of success; the browser intent only shows up after the 1300
        // ms of virtual time run next.
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(1300);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // For Photoset the page address is built from productKey K1 and this test's projectKey,
        // and the upload screen finishes once it hands off.
        assertEquals("http://photos.example/Modules/en#/Project/Products/K1?projectKey=" + key, browser.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherModuleSendsProductIdAndOpensTheViewerInTheWebView() throws Exception {
        ImagesUploadActivity a = open("Mediaclip", true);
        pick(a, image(1, "a.png"));
        upload(a);
        await(() -> a.getString(R.string.upload_success).equals(snack(a)));
        Properties p = sent("a.png");
        // For a module other than Photoset, productId 9 is sent as both productKey and classCode
        // instead of K1 and C1.
        assertEquals("9", p.get("productKey"));
        assertEquals(key, p.get("projectKey"));
        assertEquals("Mediaclip", p.get("module"));
        assertEquals("9", p.get("classCode"));
        idle(1300);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The viewer address maps each parameter to its own query field, with sessionId becoming
        // data-sessionKey and themeId becoming data-themeUrl.
        assertEquals("http://photos.example/ECommerceBridge/designer/html5/views/viewer?module=Mediaclip&culture=fr&data-productId=9"
                + "&data-sessionKey=S1&data-projectId=" + key + "&data-groupKey=G1&data-closeUrl=close&data-themeUrl=T1", web.getStringExtra("extra_url"));
    }

    @Test
    public void refusedImageShowsTheErrorAndStaysQueued() throws Exception {
        // The server is told to refuse b.png, so a.png is stored while b.png is not.
        Device.settings("upload.refuse", "b.png");
        ImagesUploadActivity a = open("Photoset", false);
        pick(a, image(1, "a.png"), image(2, "b.png"));
        upload(a);
        await(() -> a.getString(R.string.upload_error).equals(snack(a)));
        assertNotNull(sent("a.png"));
        assertNull(sent("b.png"));
        // After a failure no screen opens even once the usual delay has passed, and the failed
        // image stays queued with its delete button usable.
        idle(1300);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, a.uploadInfoSection.getVisibility());
        assertEquals(1, a.recyclerView.getChildCount());
        assertEquals(View.VISIBLE, a.recyclerView.getChildAt(0).findViewById(R.id.upload_delete).getVisibility());
        assertTrue(canUpload(a));
        // Clearing the refuse rule lets the second attempt send the image that stayed in the
        // queue.
        Device.settings();
        upload(a);
        await(() -> a.getString(R.string.upload_success).equals(snack(a)));
        assertNotNull(sent("b.png"));
    }

    @Test
    public void cancelRestoresTheScreenAndDeletingAllHidesUpload() throws Exception {
        ImagesUploadActivity a = open("Photoset", false);
        pick(a, image(1, "a.png"), image(2, "b.png"));
        upload(a);
        assertEquals(View.VISIBLE, a.uploadInfoSection.getVisibility());
        // Cancelling must restore the list view with both images still queued and leave no upload
        // directory for this key.
        a.findViewById(R.id.upload_cancel_btn).performClick();
        for (int i = 0; i < 50 && a.recyclerView.getChildCount() == 2; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(100);
        assertEquals(View.GONE, a.uploadInfoSection.getVisibility());
        assertEquals(2, a.recyclerView.getChildCount());
        assertFalse(new File(Device.DATA, "uploads/" + key).exists());
        // Deletes the first row twice; once the queue is empty, the upload action is hidden again.
        for (int i = 0; i < 2; i++) {
            View delete = a.recyclerView.getChildAt(0).findViewById(R.id.upload_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
            idle(100);
        }
        assertEquals(0, a.recyclerView.getChildCount());
        assertFalse(canUpload(a));
    }
}
