/*
 * Makes an image available as a local file path on a background thread and reports that path to a
 * listener. For Drive and Dropbox items it downloads the remote file into a temporary file in the
 * app cache, points the item at that copy and sets wasResized; other items keep their existing
 * path. onPostExecute then calls onResizeError when the result is null and onResizeDone otherwise.
 * getScaledDimension and Dimension hold a separate fit-inside-bounds size calculation.
 */
package belretia.jeancoutu.uploader.upload.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import belretia.jeancoutu.uploader.drive.DriveService;
import belretia.jeancoutu.uploader.dropbox.DropboxService;
import belretia.jeancoutu.uploader.model.ImageItem;

public class ResizeImageTask extends AsyncTask<Void,Void,String> {

    private ResizeImageListener listener;
    private Context context;
    private Map<String, String> params;
    private ImageItem imageItem;
    /**
     * Stays false for local items and becomes true only after a remote image has been fully
     * downloaded into the cache; onResizeDone receives it along with the path.
     */
    private boolean wasResized;



    public ResizeImageTask(ResizeImageListener listener, ImageItem imageItem, Map<String, String> params, Context context) {
        this.listener = listener;
        this.imageItem = imageItem;
        this.context = context;
        this.params=params;

    }

    @Override
    protected String doInBackground(Void... nothing) {

        // params must not be null; a missing module entry gives null, which reaches the else
        // branch below.
        String module = params.get("module");


        if(imageItem.getType() == ImageItem.Type.DRIVE_FILE) {
            //Load the image in the cache
            //Need to download it
            try {
                // createTempFile puts random digits between prefix and suffix, and getExtension
                // returns no dot, so a name photo.jpg gives a file like drive_photo.jpg123jpg; a
                // name with no dot gives a null suffix, and createTempFile then uses .tmp.
                File cachedImageFile = File.createTempFile("drive_" +imageItem.getName(), getExtension(imageItem.getName()), context.getCacheDir());
                // try-with-resources closes the stream before the catch block runs, so the delete
                // below acts on a closed file.
                try (FileOutputStream outputStream = new FileOutputStream(cachedImageFile)) {
                    DriveService.getInstance()
                            .getDriveService()
                            .files()
                            .get(imageItem.getFileId())
                            .executeMediaAndDownloadTo(outputStream);
                } catch (IOException e) {
                    // A partly written copy is not left in the cache.
                    cachedImageFile.delete();
                    throw e;
                }
                // From here on the item refers to the cached copy, which is also what
                // doInBackground returns.
                imageItem.setPath(cachedImageFile.getPath());
                wasResized = true;
            } catch (IOException e) {
                // A null result makes onPostExecute call onResizeError.
                return null;
            }
        }else if(imageItem.getType() == ImageItem.Type.DROPBOX_FILE) {
            try {
                File cachedImageFile = File.createTempFile("dropbox_" + imageItem.getName(), getExtension(imageItem.getName()), context.getCacheDir());
                try (FileOutputStream outputStream = new FileOutputStream(cachedImageFile)) {
                    // The two nulls leave the revision and the progress listener unset.
                    DropboxService.getInstance().getDropboxAPI(context).getFile(imageItem.getFileId(), null, outputStream, null);
                } catch (IOException | DropboxException e) {
                    cachedImageFile.delete();
                    throw e;
                }
                imageItem.setPath(cachedImageFile.getPath());
                wasResized = true;
            } catch (IOException e) {
                return null;
            } catch (DropboxException e) {
                return null;
            }
        }


        // Both branches return the item's current path, so module does not change the result.
        if(module!=null && !module.equalsIgnoreCase("Photoset")) {
            // No scaling happens in this task: wasResized is true only for a cached copy, which
            // the upload deletes once it answers.
            return this.imageItem.getPath();
        }
        else{
            return this.imageItem.getPath();
        }

    }

    /**
     * Fits the size inside bounds, keeping the aspect ratio and never enlarging, with integer
     * truncation: 4000x3000 in 1000x1000 gives height 1000*3000/4000 = 750, so 1000x750; 1000x3000
     * keeps width 1000, but its height 3000 exceeds 1000, so the width becomes 1000*1000/3000 =
     * 333, giving 333x1000; 500x400 stays 500x400.
     */
    public Dimension getScaledDimension(Dimension imageSize, Dimension bounds) {

        int oriWidth = imageSize.width;
        int oriHeight = imageSize.height;
        int boundWidth = bounds.width;
        int boundHeight = bounds.height;
        int newWidth = boundWidth;
        int newHeight = boundHeight;
        int scaledHeight;
        // first fit the width inside the bounds
        if (oriWidth > boundWidth) {
            scaledHeight = boundWidth * oriHeight / oriWidth;
        } else {
            scaledHeight = oriHeight;
            newWidth = oriWidth;
        }
        // then fit the height, keeping the aspect ratio
        if (scaledHeight > boundHeight) {
            newWidth = oriWidth * boundHeight / oriHeight;
        } else {
            newHeight = scaledHeight;
        }
        return new Dimension(newWidth, newHeight);
    }

    /**
     * Non-static inner class, so each instance needs an enclosing ResizeImageTask; its fields are
     * package-private.
     */
    public class Dimension {
        int width;
        int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(listener != null)
            listener.onCancelled();
    }

    @Override
    protected void onPostExecute(String resizedImage) {
        super.onPostExecute(resizedImage);
        // Runs on the main thread after doInBackground; with no listener the result is dropped.
        if(listener != null)
            if(resizedImage==null)
                listener.onResizeError();
            else
                listener.onResizeDone(resizedImage,wasResized);

    }

    /**
     * Returns the text after the last dot, without the dot: a.b.png gives png, while a name with
     * no dot, or with its only dot at index 0 as in .hidden, gives null.
     */
    private String getExtension(String name) {
        int index = name.lastIndexOf('.');
        String extension = null;
        if (index > 0) {
            extension = name.substring(index + 1);
        }
        return extension;
    }
    public interface ResizeImageListener {
        void onResizeDone(String largeImagePath,boolean wasResized);
        void onCancelled();
        void onResizeError();
    }
}
