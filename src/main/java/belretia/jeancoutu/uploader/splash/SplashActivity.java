/*
 * Entry screen reached through a deep link: it copies the link's parameters into a map, makes sure
 * storage read permission is granted, then opens ImagesUploadActivity with those parameters and
 * closes itself. Launched without the deep-link flag, it instead opens a web page in a browser and
 * closes. When permission has to be asked, the parameters and the webview flag stay in fields
 * until onRequestPermissionsResult uses them to start the upload screen.
 */
package belretia.jeancoutu.uploader.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;

@DeepLink("photoup://uploader.example/androidUploader")
public class SplashActivity extends BaseActivity {


    /**
     * Request code sent with the permission request and checked again in
     * onRequestPermissionsResult.
     */
    private static int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 4;
    public static final String EXTRA_FROM_WEBVIEW = "extra_from_webview";
    /**
     * True when the deep-link intent says it came from a webview; passed on to
     * ImagesUploadActivity.
     */
    boolean fromWebview = false;

    /**
     * Holds the 13 link parameters; a key missing from the extras is stored with a null value.
     */
    HashMap<String, String> params = new HashMap<>();
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // Crash reporting and analytics are set up before the branch, so both launch paths have
        // them.
        Fabric.with(this, new Crashlytics());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Only launches carrying this extra as true take the upload path; any other launch falls
        // to the browser branch below.
        if (getIntent().getBooleanExtra("is_deep_link_flag", false)) {
            Bundle bundle = getIntent().getExtras();
            Log.d("SplashActivity", "deeplink url=" + getIntent().getDataString());
            Log.d("SplashActivity", "deeplink from webview=" + getIntent().getBooleanExtra(EXTRA_FROM_WEBVIEW, false));

            fromWebview = getIntent().getBooleanExtra(EXTRA_FROM_WEBVIEW, false);
            if (bundle != null) {
                params.put("projectKey", bundle.getString("projectKey"));
                params.put("classCode", bundle.getString("classCode"));
                params.put("groupKey", bundle.getString("groupKey"));
                params.put("productKey", bundle.getString("productKey"));
                params.put("culture", bundle.getString("culture"));
                params.put("maxResize", bundle.getString("maxResize"));
                params.put("module", bundle.getString("module"));
                params.put("productHeight", bundle.getString("productHeight"));
                params.put("productWidth", bundle.getString("productWidth"));
                params.put("sessionId", bundle.getString("sessionId"));
                params.put("productId", bundle.getString("productId"));
                params.put("themeId", bundle.getString("themeId"));
                params.put("closeUrl", bundle.getString("closeUrl"));

                Log.d("SplashActivity", "UploadAPI.PARAM_PROJECT_KEY=" + params.get("projectKey"));
                Log.d("SplashActivity", "UploadAPI.PARAM_CLASS_CODE=" + params.get("classCode"));
                Log.d("SplashActivity", "UploadAPI.PARAM_GROUP_KEY=" + params.get("groupKey"));
                Log.d("SplashActivity", "UploadAPI.PARAM_PRODUCT_KEY=" + params.get("productKey"));
                Log.d("SplashActivity", "UploadAPI.PARAM_CULTURE=" + params.get("culture"));
                Log.d("SplashActivity", "UploadAPI.PARAM_MAX_RESIZE=" + params.get("maxResize"));
                Log.d("SplashActivity", "UploadAPI.PARAM_MODULE=" + params.get("module"));
                Log.d("SplashActivity", "UploadAPI.PARAM_PRODUCT_HEIGHT=" + params.get("productHeight"));
                Log.d("SplashActivity", "UploadAPI.PARAM_PRODUCT_WIDTH=" + params.get("productWidth"));
                // The session id is masked in logs; only whether it is present is shown.
                Log.d("SplashActivity", "UploadAPI.PARAM_SESSION_ID=" + (params.get("sessionId") != null ? "***" : null));
                Log.d("SplashActivity", "UploadAPI.PARAM_PRODUCT_ID=" + params.get("productId"));
                Log.d("SplashActivity", "UploadAPI.PARAM_THEME_ID=" + params.get("themeId"));
                Log.d("SplashActivity", "UploadAPI.PARAM_CLOSE_URL=" + params.get("closeUrl"));
            }

            // If read permission is already held the upload screen opens at once; otherwise the
            // activity stays up until the permission result arrives.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The user refused before: a toast explains, then the permission is asked
                    // again.
                    Toast.makeText(this, R.string.allow_storage_permission, Toast.LENGTH_LONG).show();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                // finish removes the splash from the back stack, so Back from the upload screen
                // does not return here.
                startActivity(ImagesUploadActivity.intent(this, params, fromWebview));
                finish();
            }
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://photo-store.example/"));
            // With the app's package as application id, the browser can reuse one window for this
            // app rather than open a new one each time.
            browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            // resolveActivity returns null when no app handles the link, which would otherwise
            // make startActivity throw.
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                Toast.makeText(this, getString(R.string.device_has_no_browser_installed), Toast.LENGTH_LONG).show();
            }
            // The splash closes whether or not a browser was found.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty result array, as when the request is interrupted, is treated like a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(ImagesUploadActivity.intent(this, params, fromWebview));
                finish();
            } else {
                // On denial the toast shows and the splash stays open with no further request.
                Toast.makeText(this, R.string.allow_storage_permission, Toast.LENGTH_LONG).show();
            }
        }
        return;

    }
}
