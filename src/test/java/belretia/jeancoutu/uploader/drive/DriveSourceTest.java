/*
 * Robolectric tests that drive the Google Drive source of the image picker through its UI. setUp
 * writes a.jpg, b.png and notes.txt under Device.DATA/drive, points the media store at target/none
 * and adds one com.google account to the shadow AccountManager. tapDrive opens the picker, waits
 * for the four drawer rows and clicks the third one. choose answers the account chooser, which
 * must have been started with request code 1000. thumbnails then polls until each cell holds a
 * decoded Glide bitmap and has hidden its spinner. The tests cover the grid and the remembered
 * account, cells rebound across sources, copy-upload-delete of a picked file, and three failure
 * paths that end in snackbar messages.
 */
package belretia.jeancoutu.uploader.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.picker.ImagesPickerActivity;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;
import belretia.jeancoutu.uploader.upload.UploadService;
import standin.Device;
import standin.MediaStoreProvider;
import standin.ShadowGoogleAuthUtil;
import standin.ShadowGooglePlayServicesUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGooglePlayServicesUtil.class, ShadowGoogleAuthUtil.class})
public class DriveSourceTest {
    // The account name setUp registers and account() returns from the chooser; the two must match
    // for the chooser reply to name a known account.
    static final String USER = "ann@example.com";
    // The Drive tests expect two grid cells from this folder, so a.jpg and b.png are listed and
    // notes.txt is left out.
    static final File DRIVE = new File(Device.DATA, "drive");
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset before every test because the failure test switches this shared static to
        // SERVICE_MISSING.
        ShadowGooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        Device.startServer();
        Device.settings();
        DRIVE.mkdirs();
        // a.jpg is the file the upload test selects, and its bytes are later compared with what
        // reached the server.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(DRIVE, "a.jpg"));
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(DRIVE, "b.png"));
        Files.write(new File(DRIVE, "notes.txt").toPath(), "x".getBytes());
        // The rebind test re-registers the provider with a populated root so that Recent shows one
        // phone image; here it starts from target/none.
        MediaStoreProvider.root = new File("target/none");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(USER, "com.google"));
    }

    // Polls up to 300 rounds, each advancing the main looper by 100 ms of simulated time and
    // sleeping 30 ms of real time so background threads can finish, which is about 9 s real at
    // most; the final assertTrue fails the test if the condition never holds.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue(done.getAsBoolean());
    }

    ImagesPickerActivity tapDrive(Intent intent) throws Exception {
        ImagesPickerActivity picker = Robolectric.buildActivity(ImagesPickerActivity.class, intent).setup().get();
        RecyclerView sources = picker.findViewById(R.id.picker_drawer_recycler_view);
        // Four rows are the fixed sources with no albums, since the media store is empty; index 2
        // is Google Drive in the drawer order that ImagesPickerActivityTest asserts.
        waitFor(() -> sources.getChildCount() == 4);
        sources.getChildAt(2).findViewById(R.id.root).performClick();
        return picker;
    }

    static void choose(Activity picker, int result, Intent data) {
        // getNextStartedActivityForResult consumes the started intent, so each chooser can be
        // answered once; a null here would fail with a NullPointerException before the
        // request-code check.
        IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        shadowOf(picker).receiveResult(chooser.intent, result, data);
    }

    static Intent account() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER);
    }

    /** Waits for n cells whose thumbnail has landed and whose progress is hidden. */
    static RecyclerView thumbnails(Activity a, int grid, int img, int progress, int n) throws Exception {
        // The lambda captures each cell in turn, so the inner waits check the cells one by one
        // after the child count has reached n.
        RecyclerView images = a.findViewById(grid);
        waitFor(() -> images.getChildCount() == n);
        for (int i = 0; i < n; i++) {
            View cell = images.getChildAt(i);
            waitFor(() -> cell.findViewById(progress).getVisibility() == View.GONE && landed(((ImageView) cell.findViewById(img)).getDrawable()));
        }
        return images;
    }

    static boolean landed(Drawable d) {
        // Glide may cross-fade from the placeholder through a TransitionDrawable, whose layer 1
        // holds the final image; otherwise the drawable itself is checked.
        return (d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d) instanceof GlideBitmapDrawable;
    }

    static String snack(Activity a) {
        TextView tv = a.findViewById(R.id.snackbar_text);
        // Null while no snackbar is on screen, so waitFor(snack(a) != null) waits for the first
        // message.
        return tv == null ? null : tv.getText().toString();
    }

    @Test
    public void driveImagesFillTheGridWithThumbnailsAndTheAccountIsRemembered() throws Exception {
        ImagesPickerActivity picker = tapDrive(ImagesPickerActivity.intent(ctx));
        choose(picker, Activity.RESULT_OK, account());
        thumbnails(picker, R.id.picker_recycler_view, R.id.picker_img, R.id.picker_progress, 2);

        // A second picker must not start the chooser again, which shows the account picked before
        // was kept.
        ImagesPickerActivity again = tapDrive(ImagesPickerActivity.intent(ctx));
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        thumbnails(again, R.id.picker_recycler_view, R.id.picker_img, R.id.picker_progress, 2);
    }

    @Test
    public void cellsReboundToTheirDriveFilesShowThemAgain() throws Exception {
        ImagesPickerActivity picker = tapDrive(ImagesPickerActivity.intent(ctx));
        choose(picker, Activity.RESULT_OK, account());
        // Keeps the first cell's ImageView so the loop below can check that the same view gets a
        // new drawable on each source switch.
        ImageView first = thumbnails(picker, R.id.picker_recycler_view, R.id.picker_img, R.id.picker_progress, 2)
                .getChildAt(0).findViewById(R.id.picker_img);
        // One 8x6 JPEG under Camera gives Recent exactly one item once the provider is registered
        // again with this root.
        File phone = new File("target/phone");
        new File(phone, "Camera").mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(phone, "Camera/p.jpg"));
        MediaStoreProvider.root = phone;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        RecyclerView sources = picker.findViewById(R.id.picker_drawer_recycler_view);
        Drawable shown = null;
        for (int source : new int[]{2, 0, 2}) { // Drive again, Recent (one phone image), Drive
            sources.getChildAt(source).findViewById(R.id.root).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Recent shows its one phone image while Drive shows two, so the expected count
            // follows the tapped source.
            thumbnails(picker, R.id.picker_recycler_view, R.id.picker_img, R.id.picker_progress, source == 0 ? 1 : 2);
            // shown starts null, so the first pass only requires a drawable; later passes require
            // a different drawable object from the previous source.
            assertNotSame(shown, first.getDrawable());
            shown = first.getDrawable();
        }
    }

    @Test
    public void aPickedDriveImageIsCopiedToTheCacheUploadedWithItsBytesAndTheCopyDeleted() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "Photoset");
        params.put("projectKey", "D6");
        params.put("productKey", "K6");
        params.put("classCode", "C6");
        // projectKey D6 decides the server folder, uploads/D6, checked below.
        ImagesUploadActivity upload = Robolectric.buildActivity(ImagesUploadActivity.class, ImagesUploadActivity.intent(ctx, params, false)).setup().get();
        upload.findViewById(R.id.add_image_fab).performClick();
        IntentForResult add = shadowOf(upload).getNextStartedActivityForResult();
        ImagesPickerActivity picker = tapDrive(add.intent);
        choose(picker, Activity.RESULT_OK, account());
        thumbnails(picker, R.id.picker_recycler_view, R.id.picker_img, R.id.picker_progress, 2)
                .getChildAt(0).findViewById(R.id.picker_item_selector).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // The same picker result is delivered twice and the queue must still hold one row, so a
        // repeated pick is not added again.
        shadowOf(upload).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        thumbnails(upload, R.id.upload_recycler_view, R.id.upload_img, R.id.upload_progress, 1);
        shadowOf(upload).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        thumbnails(upload, R.id.upload_recycler_view, R.id.upload_img, R.id.upload_progress, 1);

        // The result extra is a HashSet of ImageItem, and only one cell was selected, so the
        // iterator's first item is the picked Drive file.
        ImageItem picked = ((HashSet<ImageItem>) shadowOf(picker).getResultIntent().getSerializableExtra(ImagesPickerActivity.EXTRA_IMAGES)).iterator().next();
        File dir = new File(Device.DATA, "uploads/D6");
        // Files left from earlier runs are removed so that the count of two below refers to this
        // upload only.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        new UploadService(ctx, null).resizeAndUploadImages(Collections.singleton(picked), params);
        // One upload is expected to leave two files in the server folder; DropboxTest's assertSent
        // skips the one ending in .properties.
        waitFor(() -> dir.list() != null && dir.list().length == 2);
        File copy = new File(picked.getPath());
        // The picked item's path already points at a copy in the app cache dir, not at the Drive
        // folder.
        assertEquals(ctx.getCacheDir(), copy.getParentFile());
        // The uploaded file under the copy's name must be byte-for-byte the Drive original, so the
        // 40x30 JPEG is expected to reach the server unchanged.
        assertArrayEquals(Files.readAllBytes(new File(DRIVE, "a.jpg").toPath()), Files.readAllBytes(new File(dir, copy.getName()).toPath()));
        // The cache copy is expected to be deleted once the upload is done.
        waitFor(() -> !copy.exists());
    }

    @Test
    public void playServicesMissingChooserCancelledAndServerFailingEndInTheirMessages() throws Exception {
        ShadowGooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        ImagesPickerActivity picker = tapDrive(ImagesPickerActivity.intent(ctx));
        waitFor(() -> snack(picker) != null);
        assertEquals(picker.getString(R.string.error_no_play_services), snack(picker));
        // The latest dialog must be the Play services error dialog that is showing, not a progress
        // dialog, and no chooser may have been started.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing() && !(error instanceof ProgressDialog));
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Google Play services"));
        assertNull(shadowOf(picker).getNextStartedActivityForResult());

        ShadowGooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        ImagesPickerActivity cancelled = tapDrive(ImagesPickerActivity.intent(ctx));
        // Cancelling the chooser, with null data, must end in the connection error message.
        choose(cancelled, Activity.RESULT_CANCELED, null);
        waitFor(() -> snack(cancelled) != null);
        assertEquals(cancelled.getString(R.string.connection_error), snack(cancelled));

        // The drive.fail setting makes the Drive listing fail after an account is chosen.
        Device.settings("drive.fail", "true");
        ImagesPickerActivity failing = tapDrive(ImagesPickerActivity.intent(ctx));
        choose(failing, Activity.RESULT_OK, account());
        // A progress dialog is showing while the listing runs; it must be dismissed once the error
        // appears, and the grid must stay empty.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> snack(failing) != null);
        assertEquals(failing.getString(R.string.connection_error), snack(failing));
        assertFalse(progress.isShowing());
        assertEquals(0, ((RecyclerView) failing.findViewById(R.id.picker_recycler_view)).getAdapter().getItemCount());
    }
}
