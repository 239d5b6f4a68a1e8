/*
 * Builds the picker's source list off the main thread: four fixed entries (recent, all, Google
 * Drive, Dropbox) with no image path, followed by one entry per image folder. Folders are found by
 * walking every external image newest first, so each folder appears once, paired with the path of
 * its newest image that still exists on disk, and folders are ordered by that image's date.
 */
package belretia.jeancoutu.uploader.picker.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.SourceItem;

public class GetSourcesTask extends AsyncTask<Void, Void, List<SourceItem>> {

    public interface OnDoneListener {
        void onDone(List<SourceItem> sourceItems);
    }

    private Context context;
    private OnDoneListener listener;

    /**
     * Column 0 is the folder name and column 1 the file path; the loop reads them by these
     * indexes.
     */
    private String[] projection = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, };

    public GetSourcesTask(Context context, OnDoneListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<SourceItem> doInBackground(Void... voids) {
        List<SourceItem> result = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
        List<SourceItem> tmpList = new ArrayList<>(cursor.getCount());
        // Buckets already taken; any later, older row of the same bucket is ignored, so the first
        // hit per bucket wins.
        Set<String> filterResult = new HashSet<>();
        if (cursor.moveToLast()) {
            do {
                String bucket = cursor.getString(cursor.getColumnIndex(projection[0]));
                String data = cursor.getString(cursor.getColumnIndex(projection[1]));

                // A bucket whose files are all missing from disk is left out entirely.
                if (new File(data).exists() && !filterResult.contains(bucket)) {
                    tmpList.add(new SourceItem(bucket, data));
                    filterResult.add(bucket);
                }
            } while(cursor.moveToPrevious());
        }
        cursor.close();

        result.clear();
        result.add(new SourceItem(context.getString(R.string.source_recent), null));
        result.add(new SourceItem(context.getString(R.string.source_all), null));
        result.add(new SourceItem(context.getString(R.string.source_google_drive), null));
        result.add(new SourceItem(context.getString(R.string.source_dropbox), null));
        // The first two labels are the ones GetImagesTask matches to choose its query; the folder
        // entries follow in newest-image order.
        result.addAll(tmpList);

        return result;
    }

    @Override
    protected void onPostExecute(List<SourceItem> sourceItems) {
        super.onPostExecute(sourceItems);
        if (listener != null) {
            listener.onDone(sourceItems);
        }
    }

}
