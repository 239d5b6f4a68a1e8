/*
 * Resizes a set of images and uploads each one, then reports every image's outcome and a running
 * count to an OnProgressListener. resizeAndUploadImages starts one ResizeImageTask per image on a
 * single-thread executor. When a resize finishes, its callback posts a multipart upload through
 * RetrofitService, and Retrofit runs the resulting callbacks on the main thread. The progress and
 * imagesTotal counters are shared by all of these callbacks and reset on each call. The tasks are
 * kept so that cancelAllUploads can stop the resizes that have not finished yet.
 */
package belretia.jeancoutu.uploader.upload;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.upload.task.DeleteTempImageTask;
import belretia.jeancoutu.uploader.upload.task.ResizeImageTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadService {

    public interface OnProgressListener {
        void onCancelled();
        void onImageUploadError(ImageItem imageItem);
        void onImageUploadSuccess(ImageItem imageItem);
        void onProgressUpdate(int progress, int total);
    }

    /**
     * Sizes both the resize executor and Retrofit's HTTP executor, so with 1 the resizes run one
     * at a time and the requests are sent one at a time.
     */
    private static final int THREAD_POOL_SIZE = 1;

    private Context context;
    private OnProgressListener onProgressListener;
    private int imagesTotal = 0;
    /**
     * Count of images that have answered, through an upload success, an upload failure or a resize
     * error, compared against imagesTotal.
     */
    private int progress = 0;
    /**
     * Never cleared, so it also keeps the tasks of earlier calls.
     */
    private List<ResizeImageTask> resizeImageTasks = new ArrayList<>();
    private ExecutorService executorService;
    private RetrofitService retrofitService;

    public UploadService(Context context, OnProgressListener onProgressListener) {
        this.context = context;
        this.onProgressListener = onProgressListener;
        this.executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        // Requests run on their own single-thread pool, and MainThreadExecutor delivers success
        // and failure on the Android main thread, which is where those callbacks change progress.
        retrofitService = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setExecutors(Executors.newFixedThreadPool(THREAD_POOL_SIZE), new MainThreadExecutor())
                .setEndpoint("https://photos.example/")
                .setClient(new OkClient(new OkHttpClient()))
                .build()
                .create(RetrofitService.class)
        ;
    }

    /**
     * Resets the counters, then queues a resize for every image. Each image is uploaded once its
     * resize finishes. Success and failure (of the upload or of the resize) both advance progress,
     * so progress reaches imagesTotal once every image has answered.
     */
    public void resizeAndUploadImages(Set<ImageItem> images, final Map<String, String> params) {
        progress = 0;
        imagesTotal = images.size();
        for (final ImageItem item : images) {
            ResizeImageTask resizeImageTask = new ResizeImageTask(new ResizeImageTask.ResizeImageListener() {

                @Override
                public void onResizeDone(final String path, final boolean wasResized) {
                    Log.d("UploadService", "onResizeDone image=" + item.getPath());
                    TypedFile typedFile = new TypedFile("multipart/form-data", new File(item.getPath()));
                    String productKey = params.get("productKey");
                    String projectKey = params.get("projectKey");
                    String module = params.get("module");
                    String classCode = params.get("classCode");
                    // Photoset (matched ignoring case) sends productKey and classCode as given;
                    // any other module sends productId in both places, and params must contain
                    // module.
                    if (!module.equalsIgnoreCase("Photoset")) {
                        productKey = params.get("productId");
                        classCode = productKey;
                    }
                    retrofitService.upload(
                            typedFile,
                            productKey,
                            projectKey,
                            module,
                            classCode,
                            new Callback<Response>() {
                                @Override
                                public void success(Response o, Response response) {
                                    Log.d("resizeAndUploadImages", "upload success");

                                    // With three images where one resize fails, one upload fails
                                    // and one succeeds, each of those callbacks adds one, so the
                                    // listener sees 1, 2 and then 3 of 3.
                                    progress++;
                                    if (onProgressListener != null) {
                                        onProgressListener.onImageUploadSuccess(item);
                                        onProgressListener.onProgressUpdate(progress, imagesTotal);
                                    }
                                    // Only a resize that produced a new file leaves a temporary
                                    // copy at path to delete; otherwise path is the user's own
                                    // image.
                                    if (wasResized) {
                                        new DeleteTempImageTask(path, context).execute();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("resizeAndUploadImages", "upload failure");
                                    // Unlike on success, the listener gets the count update before
                                    // the per-image error.
                                    progress++;
                                    if (onProgressListener != null) {
                                        onProgressListener.onProgressUpdate(progress, imagesTotal);
                                        onProgressListener.onImageUploadError(item);
                                    }
                                    if (wasResized) {
                                        new DeleteTempImageTask(path, context).execute();
                                    }
                                }
                            });
                }

                @Override
                public void onResizeError() {
                    Log.d("UploadService", "onResizeError image=" + item.getPath());
                    // The image cannot be sent, so it counts as a failed upload.
                    progress++;
                    if (onProgressListener != null) {
                        onProgressListener.onProgressUpdate(progress, imagesTotal);
                        onProgressListener.onImageUploadError(item);
                    }
                }

                @Override
                public void onCancelled() {
                    Log.d("UploadService", "onCancelled");
                    if (onProgressListener != null) {
                        onProgressListener.onCancelled();
                    }
                }
            }, item, params, context);
            resizeImageTasks.add(resizeImageTask);
            // Because the executor has a single thread, the tasks queue up and start in the
            // iteration order of the set.
            resizeImageTask.executeOnExecutor(executorService);
        }
    }

    /**
     * Cancels every resize task started so far, so no image whose resize has not reached the
     * upload yet is sent. It does nothing if no upload was started.
     */
    public void cancelAllUploads() {
        for (ResizeImageTask resizeImageTask : resizeImageTasks) {
            resizeImageTask.cancel(true);
        }
    }

}
