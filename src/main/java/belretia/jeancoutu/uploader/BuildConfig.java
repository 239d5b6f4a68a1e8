package belretia.jeancoutu.uploader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "belretia.photoapp.jeancoutu.prod";
  public static final String BUILD_TYPE = "publication";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3006412;
  public static final String VERSION_NAME = "4.1.2";
  public static final String BASE_URL = "http://photos.example/";
  public static final String UPLOAD_PATH = "/Modules/api/Photo/UploadTest";
  public static final String REDIRECT_PHOTOSET_PATH = "Modules/en#/Project/Products/";
  public static final String REDIRECT_OTHERS_PATH = "ECommerceBridge/designer/html5/views/viewer";
}
