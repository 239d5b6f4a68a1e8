/*
 * Downloads the content of one Drive file by id on a background thread and hands the resulting
 * stream to the listener on the main thread.
 */
package belretia.jeancoutu.uploader.drive;

import android.os.AsyncTask;

import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.io.InputStream;

public class GetDriveFileStreamTask extends  AsyncTask<Void, Void, InputStream>{

    public interface OnDoneListener {
        void onDone(InputStream inputStream);
    }

    private Drive service;
    private OnDoneListener listener;
    private String driveFileId;

    public GetDriveFileStreamTask(Drive service, String driveFileId, OnDoneListener listener) {
        this.service = service;
        this.driveFileId = driveFileId;
        this.listener = listener;
    }

    @Override
    protected InputStream doInBackground(Void... voids) {
        try {
            // An IOException yields null, so onDone receives null on failure; on success the
            // stream is handed over open and the task never closes it.
            return service.files().get(driveFileId).executeMediaAsInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(InputStream inputStream) {
        super.onPostExecute(inputStream);
        if (listener != null) {
            listener.onDone(inputStream);
        }
    }
}
