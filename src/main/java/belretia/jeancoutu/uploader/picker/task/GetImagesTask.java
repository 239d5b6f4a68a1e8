/*
 * Loads the images of one picker source off the main thread and hands them to the listener on the
 * main thread. The query depends on the source's name: the "all" and "recent" labels take every
 * external image, and any other name is read as a bucket name. Rows come back oldest first by date
 * added and are walked from the end, so the list is newest first.
 */
package belretia.jeancoutu.uploader.picker.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.model.SourceItem;

public class GetImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {
    /**
     * Cap for the "recent" source; only images whose file still exists count toward it.
     */
    private static final int RECENT_IMAGES_MAX = 15;

    public interface OnDoneListener {
        void onDone(List<ImageItem> imageItems);
    }

    private Context context;
    private OnDoneListener listener;
    private SourceItem sourceItem;

    /**
     * Column order matters: the loop reads id, display name and file path by index 0, 1 and 2.
     */
    private final String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, };

    boolean isRecent = false;
    private int imageCount = 0;

    public GetImagesTask(Context context, OnDoneListener listener, SourceItem sourceItem) {
        this.context = context;
        this.listener = listener;
        this.sourceItem = sourceItem;
    }

    @Override
    protected List<ImageItem> doInBackground(Void... voids) {

        Cursor cursor;
        // Names are matched case-insensitively against the localized labels, so a folder whose
        // name equals a label is read as that special source.
        if (sourceItem.getName().equalsIgnoreCase(context.getString(R.string.source_all))){
            cursor= context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
        } else if(sourceItem.getName().equalsIgnoreCase(context.getString(R.string.source_recent))) {
            isRecent = true;
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
        } else {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", new String[] { sourceItem.getName() }, MediaStore.Images.Media.DATE_ADDED);
        }


        List<ImageItem> result = new ArrayList<>(cursor.getCount());

        if (cursor.moveToLast()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                String fileName = cursor.getString(cursor.getColumnIndex(projection[2]));

                // MediaStore can still list files deleted since indexing; such rows are skipped
                // and not counted.
                if (new File(fileName).exists()) {
                    result.add(new ImageItem(id, name, fileName));
                    imageCount++;
                }
            } while (cursor.moveToPrevious() && shouldContinue());
        }
        cursor.close();

        return result;
    }

    // The "recent" source is limited to the newest RECENT_IMAGES_MAX images.
    private boolean shouldContinue() {
        return !isRecent || imageCount < RECENT_IMAGES_MAX;
    }

    @Override
    protected void onPostExecute(List<ImageItem> imageItems) {
        super.onPostExecute(imageItems);
        if (listener != null) {
            listener.onDone(imageItems);
        }
    }
}
