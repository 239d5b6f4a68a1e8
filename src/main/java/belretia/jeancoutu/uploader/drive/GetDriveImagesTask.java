/*
 * Lists the user's JPEG and PNG images from Drive in the background and turns each file into an
 * ImageItem with its Drive id and title. Success reaches the listener through onDone; any
 * exception is stored, the task cancels itself, and onCancelled on the main thread either asks the
 * picker activity to resolve a Play services or authorization problem or shows a connection error
 * and calls onError.
 */
package belretia.jeancoutu.uploader.drive;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.model.SourceItem;
import belretia.jeancoutu.uploader.picker.ImagesPickerActivity;

public class GetDriveImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {

    public interface OnDoneListener {
        void onDone(List<ImageItem> imageItems);
        void onError();
    }

    /**
     * Written on the background thread and read in onCancelled to choose how to report the
     * failure.
     */
    private Exception mLastError = null;
    private GoogleAccountCredential credential;
    private OnDoneListener listener;
    private SourceItem sourceItem;
    private ImagesPickerActivity imagesPickerActivity;

    public GetDriveImagesTask(GoogleAccountCredential credential, ImagesPickerActivity imagesPickerActivity, OnDoneListener listener, SourceItem sourceItem) {
        this.imagesPickerActivity = imagesPickerActivity;
        this.listener = listener;
        this.sourceItem = sourceItem;
        this.credential = credential;
    }

    @Override
    protected List<ImageItem> doInBackground(Void... voids) {
        try {
            return getImagesFromGoogleDrive();
        } catch (Exception e) {
            mLastError = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the null
            // returned here never reaches onDone.
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ImageItem> imageItems) {
        super.onPostExecute(imageItems);
        // Runs only when no exception occurred; the list may be empty.
        if (listener != null) {
            listener.onDone(imageItems);
        }
    }

    private List<ImageItem> getImagesFromGoogleDrive() throws IOException {
        List<ImageItem> imageItems = new ArrayList<>();
        // Uses the shared client; if none was stored yet, the resulting NullPointerException is
        // caught in doInBackground and reported as a connection error.
        Drive dService = DriveService.getInstance().getDriveService();
        // A single request returning at most 1000 matches; only that first page is read.
        FileList fileList = dService.files().list().setMaxResults(1000).setQ("mimeType = 'image/jpg' or mimeType = 'image/png' or mimeType = 'image/jpeg'").execute();
        List<File> files = fileList.getItems();
        if (files != null) {
            for (File f : files) {
                imageItems.add(new ImageItem(f.getId(), ImageItem.Type.DRIVE_FILE, f.getTitle()));
            }
        }
        return imageItems;
    }

    @Override
    protected void onCancelled() {
        if (mLastError != null) {
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                imagesPickerActivity.showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                // The user's answer arrives in the activity's onActivityResult with request code
                // REQUEST_AUTHORIZATION.
                imagesPickerActivity.startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        ImagesPickerActivity.REQUEST_AUTHORIZATION);
            } else {
                imagesPickerActivity.showErrorMessage(imagesPickerActivity.getString(R.string.connection_error));
                // Only this branch and the one below notify the listener; the Play services and
                // authorization branches do not call it.
                if (listener != null) {
                    listener.onError();
                }
            }
        } else {
            // Reached when the task was cancelled without a recorded exception, which
            // doInBackground never produces itself.
            imagesPickerActivity.showErrorMessage(imagesPickerActivity.getString(R.string.connection_error));
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
