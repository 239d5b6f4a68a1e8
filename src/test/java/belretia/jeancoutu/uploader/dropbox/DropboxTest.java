/*
 * Robolectric tests for the Dropbox source against a local folder named by the dropbox.stub.root
 * system property. setUp clears DropboxService's static instance by reflection, points the media
 * store at target/no-media and deletes the folder tree. fillBox writes a.jpg, a copy at sub/B.JPG,
 * c.jpg.txt and a directory named sub/d.jpg, so two entries are images. Sign-ins are counted from
 * log lines tagged AndroidAuthSession, and the token is read from the app's shared preferences
 * under dropbox_access_token. The tests cover sign-in and token reuse, the listed extensions, the
 * error callback's thread, a fresh sign-in after a stale token, and upload with a refused file
 * retried.
 */
package belretia.jeancoutu.uploader.dropbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.picker.ImagesPickerActivity;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;
import standin.Device;
import standin.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    /**
     * new File(null) throws a NullPointerException, so the dropbox.stub.root property must be set
     * for any test here to run.
     */
    private final File box = new File(System.getProperty("dropbox.stub.root"));

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance gives each test its own DropboxService, while the shared
        // preferences and ShadowLog are left as they are.
        java.lang.reflect.Field instance = DropboxService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MediaStoreProvider.root = new File("target/no-media");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        if (box.exists()) {
            // Sorting paths in reverse puts children after their parents in the order, so they are
            // deleted first; for example box/sub/B.JPG goes before box/sub, whose delete would
            // fail while it is not empty.
            Files.walk(box.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
        }
    }

    private void fillBox() throws Exception {
        // mkdirs on sub/d.jpg makes a directory with an image-like name, which the grid must not
        // list; it also creates sub for B.JPG.
        new File(box, "sub/d.jpg").mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(box, "a.jpg"));
        // B.JPG has an upper-case extension and sits in a subfolder, yet it counts as one of the
        // two thumbnails.
        Files.copy(new File(box, "a.jpg").toPath(), new File(box, "sub/B.JPG").toPath());
        Files.write(new File(box, "c.jpg.txt").toPath(), new byte[]{1});
    }

    /**
     * Up to 300 rounds of 50 ms on the main looper plus 20 ms of real sleep, about 6 s real; the
     * final assertTrue fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int signIns() {
        return ShadowLog.getLogsForTag("AndroidAuthSession").size();
    }

    private ImagesPickerActivity tapDropbox(ActivityController<ImagesPickerActivity> picker) throws Exception {
        RecyclerView drawer = picker.get().findViewById(R.id.picker_drawer_recycler_view);
        // The drawer may add album rows after the four fixed sources, so more than three children
        // is enough to reach the Dropbox row at index 3.
        waitFor(() -> drawer.getChildCount() > 3);
        View row = drawer.getChildAt(3);
        assertEquals(app.getString(R.string.source_dropbox), ((TextView) row.findViewById(R.id.source_tv)).getText().toString());
        row.performClick();
        return picker.get();
    }

    private static ActivityController<ImagesPickerActivity> picker(Intent intent) {
        return Robolectric.buildActivity(ImagesPickerActivity.class, intent).setup();
    }

    /** Waits until the grid shows n loaded thumbnails (the spinner goes once Glide delivers). */
    private static RecyclerView grid(Activity activity, int n) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.picker_recycler_view);
        waitFor(() -> {
            for (int i = 0; i < n; i++) {
                // With n of 0 the loop is skipped and true is returned at once.
                if (grid.getChildCount() != n || grid.getChildAt(i).findViewById(R.id.picker_progress).getVisibility() != View.GONE) return false;
            }
            return true;
        });
        return grid;
    }

    @Test
    public void signsInKeepsTheTokenAndShowsTheJpgThumbnails() throws Exception {
        fillBox();
        ActivityController<ImagesPickerActivity> controller = picker(ImagesPickerActivity.intent(app));
        tapDropbox(controller);
        // Tapping starts one sign-in, but the token is stored only when the activity is paused and
        // resumed, as on return from the auth flow.
        assertEquals(1, signIns());
        assertNull(prefs.getString("dropbox_access_token", null));
        controller.pause().resume();
        assertNotNull(prefs.getString("dropbox_access_token", null));
        grid(controller.get(), 2);

        // Running setUp again resets the service and the folder but not prefs or ShadowLog, so a
        // second picker must use the saved token and the sign-in count stays at 1.
        setUp();
        fillBox();
        grid(tapDropbox(picker(ImagesPickerActivity.intent(app))), 2);
        assertEquals(1, signIns());
    }

    @Test
    public void pngAndJpegImagesAreListedToo() throws Exception {
        fillBox();
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(box, "sub/e.png"));
        Files.copy(new File(box, "a.jpg").toPath(), new File(box, "f.jpeg").toPath());
        // A stored token skips sign-in; the four expected cells are a.jpg, sub/B.JPG, sub/e.png
        // and f.jpeg.
        prefs.edit().putString("dropbox_access_token", "t").commit();
        grid(tapDropbox(picker(ImagesPickerActivity.intent(app))), 4);
    }

    @Test
    public void aFailingSearchReportsOnlyItsErrorOnTheMainThread() throws Exception {
        List<String> calls = new ArrayList<>();
        // The listener records which callback ran, and for onError whether it ran on the main
        // looper.
        GetDropboxImagesTask task = new GetDropboxImagesTask(new GetDropboxImagesTask.OnDoneListener() {
            public void onDone(List<ImageItem> imageItems) {
                calls.add("done");
            }

            public void onError() {
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? "error" : "error off the main thread");
            }
        }, null, app);
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Exactly one call is expected, the error on the main thread, with no onDone.
        assertEquals(Collections.singletonList("error"), calls);
    }

    @Test
    public void aFailingListingWithAStoredTokenSignsInAgainOnceOnly() throws Exception {
        prefs.edit().putString("dropbox_access_token", "old").commit();
        ActivityController<ImagesPickerActivity> controller = picker(ImagesPickerActivity.intent(app));
        tapDropbox(controller);
        // A failing listing with the stored token must start a sign-in; the wait ends when the
        // progress dialog is gone.
        waitFor(() -> signIns() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        controller.pause().resume();
        String token = prefs.getString("dropbox_access_token", null);
        // The resume after sign-in must replace the stale token.
        assertFalse("old".equals(token));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Gives the relisting time to finish before the next resume, which must neither sign in
        // again nor change the token.
        Thread.sleep(200);
        controller.pause().resume();
        assertEquals(1, signIns());
        assertEquals(token, prefs.getString("dropbox_access_token", null));
    }

    @Test
    public void pickedImagesAreUploadedFromCachedCopiesThatAreThenDeletedAndARefusedOneOnRetry() throws Exception {
        Device.startServer();
        // The server is told to refuse dropbox_B.JPG; cached copies are named dropbox_ plus the
        // file name, which cacheEmpty and assertSent both match on.
        Device.settings("upload.refuse", "dropbox_B.JPG");
        fillBox();
        prefs.edit().putString("dropbox_access_token", "t").commit();
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "Photoset");
        params.put("projectKey", "P7");
        params.put("productKey", "K7");
        params.put("classCode", "C7");
        ImagesUploadActivity upload = Robolectric.buildActivity(ImagesUploadActivity.class, ImagesUploadActivity.intent(app, params, false)).setup().get();
        upload.findViewById(R.id.add_image_fab).performClick();
        Intent toPicker = shadowOf(upload).getNextStartedActivityForResult().intent;
        ImagesPickerActivity picker = tapDropbox(picker(toPicker));
        RecyclerView grid = grid(picker, 2);
        grid.getChildAt(0).findViewById(R.id.picker_item_selector).performClick();
        grid.getChildAt(1).findViewById(R.id.picker_item_selector).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_done);
        shadowOf(upload).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Reports a connected Wi-Fi network before the upload menu item is pressed.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File uploads = new File(Device.DATA, "uploads/P7");
        File[] old = uploads.listFiles();
        if (old != null) for (File f : old) f.delete();
        RecyclerView queue = upload.findViewById(R.id.upload_recycler_view);
        View info = upload.findViewById(R.id.upload_info_section);
        // True once no dropbox_ copy is left in the cache dir, so both the sent copy and the
        // refused one must be cleaned up.
        BooleanSupplier cacheEmpty = () -> app.getCacheDir().list((d, name) -> name.startsWith("dropbox_")).length == 0;
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        // After the first run the refused B.JPG stays as the one queued row, while a.jpg reached
        // the server as two files.
        waitFor(() -> info.getVisibility() == View.GONE && queue.getChildCount() == 1 && cacheEmpty.getAsBoolean());
        assertSent(uploads, "dropbox_a.jpg", "a.jpg");
        assertEquals(2, uploads.list().length);

        // B.JPG is moved away while the retry runs, so the source is not there to copy, and it is
        // put back afterwards.
        File b = new File(box, "sub/B.JPG"), away = new File(box, "B.away");
        assertTrue(b.renameTo(away));
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        waitFor(() -> info.getVisibility() == View.GONE && queue.getChildCount() == 1 && cacheEmpty.getAsBoolean());
        assertTrue(away.renameTo(b));

        // With Device.settings called with no arguments the refused name goes through, so the
        // server ends with four files and the queue empties.
        Device.settings();
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        waitFor(() -> uploads.list().length == 4 && queue.getChildCount() == 0 && cacheEmpty.getAsBoolean());
        assertSent(uploads, "dropbox_B.JPG", "sub/B.JPG");
    }

    private void assertSent(File uploads, String prefix, String original) throws Exception {
        // Takes the first file with the prefix that is not a .properties file and compares its
        // bytes with the source in the folder.
        File sent = uploads.listFiles((d, name) -> name.startsWith(prefix) && !name.endsWith(".properties"))[0];
        assertArrayEquals(Files.readAllBytes(new File(box, original).toPath()), Files.readAllBytes(sent.toPath()));
    }
}
