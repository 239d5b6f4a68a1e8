/*
 * Robolectric tests for the picker's drawer, grid, selection count and the result sent back to
 * ImagesUploadActivity. Before each test, sixteen camera JPEGs and Trips and Gone images are
 * written into a temp folder and the media store is registered over it. t3 and g are then deleted,
 * so the store still lists files that no longer exist. open starts the picker from the upload
 * screen's button, settle advances the main looper, and done presses Done and hands the result
 * back to the upload screen. names reads each adapter's private items list by reflection, and
 * newest builds the expected newest-first order.
 */
package belretia.jeancoutu.uploader.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;
import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesPickerActivityTest {
    private static final int DRAWER = R.id.picker_drawer_recycler_view, GRID = R.id.picker_recycler_view;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ImagesUploadActivity upload;
    private ImagesPickerActivity picker;
    private Intent asked;

    /**
     * The format comes from the path's last three characters, jpg or png, and the modified time is
     * seconds times 1000 ms; for example c03 gets 3000 ms, which sets the newest-first order.
     */
    private File image(String path, long seconds) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), path.substring(path.length() - 3), file);
        file.setLastModified(seconds * 1000);
        return file;
    }

    /** Camera c01..c16, then Trips t1, t2 and the newest t3 and Gone/g, both deleted after the scan. */
    @Before
    public void media() throws Exception {
        for (int i = 1; i <= 16; i++) image(String.format("Camera/c%02d.jpg", i), i);
        image("Trips/t1.png", 100);
        image("Trips/t2.png", 200);
        File stale = image("Trips/t3.png", 300), gone = image("Gone/g.jpg", 400);
        // The store is registered before the deletions, so t3 and Gone/g are still in its listing.
        store(tmp.getRoot());
        assertTrue(stale.delete() && gone.delete());
        upload = Robolectric.buildActivity(ImagesUploadActivity.class, ImagesUploadActivity.intent(
                RuntimeEnvironment.getApplication(), new HashMap<String, String>(), false)).setup().get();
    }

    private static void store(File root) {
        MediaStoreProvider.root = root;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * A fixed wait of 15 rounds, each 100 ms on the main looper plus 20 ms of real sleep, with no
     * condition to stop early.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void open() throws Exception {
        upload.findViewById(R.id.add_image_fab).performClick();
        // The picker's intent is kept so done can deliver the result against the same request.
        asked = shadowOf(upload).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(ImagesPickerActivity.class, asked).setup().get();
        settle();
    }

    private void done() throws Exception {
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(upload).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private View row(int list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so only
        // rows on screen can be used here.
        return ((RecyclerView) picker.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int list, int position, int view) throws Exception {
        row(list, position).findViewById(view).performClick();
        settle();
    }

    private static List<String> names(Activity activity, int list) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        // Reads the adapter's private field named items by reflection, so a change to that field's
        // name breaks this helper.
        for (ImageItem item : ReflectionHelpers.<List<ImageItem>>getField(adapter, "items")) names.add(item.getName());
        return names;
    }

    /**
     * Trips names come first, then c16 down to the oldest camera image; newest(4, "t2.png",
     * "t1.png") gives t2, t1, c16 to c04, which is 15 names.
     */
    private static List<String> newest(int oldestCamera, String... trips) {
        List<String> names = new ArrayList<>(Arrays.asList(trips));
        for (int i = 16; i >= oldestCamera; i--) names.add(String.format("c%02d.jpg", i));
        return names;
    }

    private String count() {
        return ((TextView) picker.findViewById(R.id.picker_selected_count_tv)).getText().toString();
    }

    private void assertHighlighted(int position) {
        for (int i = 0; i < 6; i++) {
            // Layer 0 of each drawer row's background is black_alpha_10 only for the tapped row
            // and 0 for the other five.
            ColorDrawable color = (ColorDrawable) ((LayerDrawable) row(DRAWER, i).getBackground()).getDrawable(0);
            assertEquals(i == position ? picker.getColor(R.color.black_alpha_10) : 0, color.getColor());
        }
    }

    /** Whether Glide puts a decoded image (the last layer of its cross-fade) in place of the placeholder within a few seconds. */
    private static boolean showsPicture(View img) throws InterruptedException {
        // Up to 20 checks, each followed by settle, before giving up.
        for (int i = 0; i < 20; i++, settle()) {
            Drawable shown = ((ImageView) img).getDrawable();
            if (shown instanceof LayerDrawable) shown = ((LayerDrawable) shown).getDrawable(((LayerDrawable) shown).getNumberOfLayers() - 1);
            if (shown instanceof GlideBitmapDrawable) return true;
        }
        return false;
    }

    @Test
    public void drawerListsTheSourcesThenEachAlbumOnceAndHighlightsTheTappedOne() throws Exception {
        open();
        List<String> sources = Arrays.asList("Recent", "All", "Google Drive", "Dropbox", "Trips", "Camera");
        int[] icons = {R.drawable.ic_recent, R.drawable.ic_gallery, R.drawable.ic_google_drive, R.drawable.ic_dropbox,
                R.drawable.ic_images_folder, R.drawable.ic_images_folder};
        // Six rows are the four fixed sources and the Trips and Camera albums; Gone is absent
        // because its only file was deleted.
        assertEquals(6, ((RecyclerView) picker.findViewById(DRAWER)).getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(sources.get(i), ((TextView) row(DRAWER, i).findViewById(R.id.source_tv)).getText());
            assertEquals(icons[i], shadowOf(((ImageView) row(DRAWER, i).findViewById(R.id.source_img)).getDrawable()).getCreatedFromResId());
        }
        assertHighlighted(0);
        // Recent holds 15 names with the deleted t3 skipped: t2, t1, then c16 down to c04.
        assertEquals(newest(4, "t2.png", "t1.png"), names(picker, GRID));

        // Row 5 is Camera, which lists all sixteen camera images newest first.
        tap(DRAWER, 5, R.id.root);
        assertHighlighted(5);
        assertEquals(newest(1), names(picker, GRID));
    }

    @Test
    public void selectedImagesGoBackToTheUploadScreen() throws Exception {
        open();
        tap(GRID, 0, R.id.picker_item_selector);
        tap(GRID, 1, R.id.picker_item_selector);
        assertEquals(picker.getString(R.string.pictures_selected, 2), count());
        // Tapping a selector again deselects, so the count drops back to one and only row 0 keeps
        // its mark.
        tap(GRID, 1, R.id.picker_item_selector);
        assertEquals(picker.getString(R.string.pictures_selected, 1), count());
        assertEquals(View.VISIBLE, row(GRID, 0).findViewById(R.id.picker_img_selected).getVisibility());
        assertEquals(View.GONE, row(GRID, 1).findViewById(R.id.picker_img_selected).getVisibility());
        View img = row(GRID, 0).findViewById(R.id.picker_img), mark = row(GRID, 0).findViewById(R.id.picker_img_selected);
        assertTrue(showsPicture(img));
        // The selection mark must lie inside the thumbnail's bounds.
        assertTrue(mark.getTop() >= img.getTop() && mark.getBottom() <= img.getBottom()
                && mark.getLeft() >= img.getLeft() && mark.getRight() <= img.getRight());

        done();
        settle();
        // Only t2, the image at grid position 0, reaches the upload queue.
        assertEquals(Arrays.asList("t2.png"), names(upload, R.id.upload_recycler_view));
        RecyclerView queue = upload.findViewById(R.id.upload_recycler_view);
        assertTrue(showsPicture(queue.getChildAt(0).findViewById(R.id.upload_img)));
    }

    @Test
    public void allAndAlbumsSkipMissingFilesAndPicksMergeWithoutRepeats() throws Exception {
        open();
        tap(GRID, 0, R.id.picker_item_selector);
        tap(DRAWER, 1, R.id.root);
        // All lists all 18 existing images and skips the deleted t3 and g.
        assertEquals(newest(1, "t2.png", "t1.png"), names(picker, GRID));
        tap(DRAWER, 4, R.id.root);
        assertEquals(Arrays.asList("t2.png", "t1.png"), names(picker, GRID));
        // t2 picked in Recent stays marked after switching to the Trips album.
        assertEquals(View.VISIBLE, row(GRID, 0).findViewById(R.id.picker_img_selected).getVisibility());
        tap(GRID, 1, R.id.picker_item_selector);
        assertEquals(picker.getString(R.string.pictures_selected, 2), count());
        done();

        // A second picker session picks t2 again, and the upload list still holds two names, so
        // picks merge without repeats.
        open();
        tap(GRID, 0, R.id.picker_item_selector);
        done();
        settle();
        assertEquals(2, names(upload, R.id.upload_recycler_view).size());
    }

    @Test
    public void emptyMediaStoreListsOnlyTheFixedSourcesAndNothingIsReturned() throws Exception {
        store(tmp.newFolder());
        open();
        // With an empty folder only the four fixed sources are listed, the grid is empty, the
        // count reads zero and Done returns nothing to the queue.
        assertEquals(4, ((RecyclerView) picker.findViewById(DRAWER)).getAdapter().getItemCount());
        assertEquals(0, names(picker, GRID).size());
        assertEquals(picker.getString(R.string.pictures_selected, 0), count());
        done();
        assertEquals(0, names(upload, R.id.upload_recycler_view).size());
    }
}
