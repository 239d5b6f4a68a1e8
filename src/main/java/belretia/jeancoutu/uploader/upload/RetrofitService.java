/*
 * Declares the multipart photo upload call that UploadService makes: the file is sent as the part
 * named file, the four keys are sent as query parameters, and the result arrives through the
 * Callback rather than as a return value.
 */
package belretia.jeancoutu.uploader.upload;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface RetrofitService {

    @Multipart
    @POST("/Modules/api/Photo/UploadTest")
    void upload(
            @Part("file") TypedFile file,
            @Query("productKey") String productKey,
            @Query("projectKey") String projectKey,
            @Query("module") String module,
            @Query("classCode") String classCode,
            Callback<Response> cb);
}
