/*
 * Collects the user's JPEG and PNG images from Dropbox by running one search per file extension in
 * the background, wrapping each matching entry as an ImageItem keyed by its path, then reports the
 * list or an error to the listener on the main thread.
 */
package belretia.jeancoutu.uploader.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.model.SourceItem;

public class GetDropboxImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {

    public interface OnDoneListener {
        void onDone(List<ImageItem> imageItems);
        void onError();
    }

    private OnDoneListener listener;
    private SourceItem sourceItem;
    private Context context;

    public GetDropboxImagesTask(OnDoneListener listener, SourceItem sourceItem, Context context) {
        this.listener = listener;
        this.sourceItem = sourceItem;
        this.context = context;
    }

    @Override
    protected List<ImageItem> doInBackground(Void... voids) {
        List<ImageItem> imageItems = new ArrayList<>();
        try {
            // Searches the whole tree from "/" for names containing each image extension, at most
            // 1000 results each, excluding deleted entries. The MIME check below keeps only image
            // types.
            for (String extension : new String[]{".jpg", ".jpeg", ".png"}) {
                // If any of the three searches throws, the whole result becomes null, including
                // entries already collected for earlier extensions.
                List<DropboxAPI.Entry> entries = DropboxService.getInstance().getDropboxAPI(context).search("/", extension, 1000, false);
                if (entries != null) {
                    for (DropboxAPI.Entry f : entries) {
                        // A name that contains two of the extensions, such as a.jpg.png, is found
                        // by two searches and added once for each.
                        if (f.mimeType != null && (f.mimeType.contains("image/jpeg") || f.mimeType.contains("image/jpg") || f.mimeType.contains("image/png"))) {
                            imageItems.add(new ImageItem(f.path, ImageItem.Type.DROPBOX_FILE, f.fileName(), f.path));
                        }
                    }
                }
            }
        } catch (DropboxException e) {
            // A null result makes onPostExecute report the error on the main thread.
            return null;
        }
        return imageItems;
    }

    @Override
    protected void onPostExecute(List<ImageItem> imageItems) {
        super.onPostExecute(imageItems);
        // A non-null list goes to onDone even when empty; only a null one, from a
        // DropboxException, becomes onError.
        if (listener != null && imageItems != null) {
            listener.onDone(imageItems);
        } else if (listener != null) {
            listener.onError();
        }
    }
}
