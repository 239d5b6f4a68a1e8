/*
 * Removes a single file off the main thread: the constructor keeps its path, and doInBackground
 * logs that path and deletes the file, with no result or callback afterwards.
 */
package belretia.jeancoutu.uploader.upload.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class DeleteTempImageTask extends AsyncTask<Void,Void,Void> {


    private String tempPath;
    private Context context;

    public DeleteTempImageTask(String tempPath, Context context) {
        this.tempPath=tempPath;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("DeleteTempImageTask","deleting tempPath="+tempPath);
        File img = new File(tempPath);
        img.delete();
        return null;
    }


}
