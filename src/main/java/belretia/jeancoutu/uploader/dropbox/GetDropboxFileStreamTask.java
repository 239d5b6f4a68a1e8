/*
 * Opens a download stream for one Dropbox path on a background thread, using the shared client
 * from DropboxService, and passes it to the listener on the main thread.
 */
package belretia.jeancoutu.uploader.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;

public class GetDropboxFileStreamTask extends AsyncTask<Void, Void, DropboxAPI.DropboxInputStream> {

    public interface OnDoneListener {
        void onDone(InputStream inputStream);
    }

    private OnDoneListener listener;
    private String filePath;
    private Context context;

    public GetDropboxFileStreamTask(OnDoneListener listener, String filePath, Context context) {
        this.listener = listener;
        this.filePath = filePath;
        this.context = context;
    }

    @Override
    protected DropboxAPI.DropboxInputStream doInBackground(Void... voids) {
        DropboxAPI<AndroidAuthSession> dropboxAPI = DropboxService.getInstance().getDropboxAPI(context);
        try {
            // A DropboxException yields null, so onDone receives null on failure; on success the
            // stream is passed on open and the task never closes it.
            return dropboxAPI.getFileStream(filePath, null);
        } catch (DropboxException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DropboxAPI.DropboxInputStream dropboxInputStream) {
        super.onPostExecute(dropboxInputStream);
        if (listener != null) {
            // The DropboxInputStream is handed over as a plain InputStream, the same type the
            // Drive stream task's listener receives.
            listener.onDone(dropboxInputStream);
        }
    }
}
