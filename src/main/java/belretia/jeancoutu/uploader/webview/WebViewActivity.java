/*
 * Shows one web page in a WebView under a toolbar that carries the logo. onCreate reads the URL
 * from the intent extra set by intent(), configures the WebView and loads the page. Links whose
 * scheme contains photoup leave the WebView as an ACTION_VIEW intent marked extra_from_webview,
 * and all other links load in the same WebView. A refresh menu item reloads the page, and Back
 * walks the WebView history before closing the activity.
 */
package belretia.jeancoutu.uploader.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.net.URI;
import java.net.URISyntaxException;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;

public class WebViewActivity extends BaseActivity {

    /**
     * Key shared by intent() and onCreate; both must use it for the URL to arrive.
     */
    private static String EXTRA_URL = "extra_url";

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.webview) WebView webView;
    @Bind(R.id.wv_progress_bar) ProgressBar progressBar;

    public static Intent intent(Context context,  String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        // Binding must follow setContentView, because the fields are filled from the inflated
        // layout.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The logo takes the place of the hidden title text.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.logo_toolbar);

        Bundle extras = getIntent().getExtras();
        // Stays null when the activity is started without extras.
        String url = null;
        if (extras != null) {
            url = extras.getString(EXTRA_URL);
        }

        // Remote debugging of page content is turned on only for debuggable builds on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages may run scripts and use storage, but they cannot read local files or reach across
        // origins from file URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);



        Log.d("JeanCoutuUploader", "webSettings.getUserAgentString()=" + webSettings.getUserAgentString());
        webView.setWebChromeClient(new WebChromeClient(){


            @Override
            public void onProgressChanged(WebView webView, int progress) {
                progressBar.setProgress(progress);
                // The bar is shown for any progress below 100 and hidden at 100.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("JeanCoutuUploader", "webview loading url =" + url);
                try {
                    URI uri = new URI(url);
                    // contains matches any scheme that holds photoup, such as photoup or xphotoup.
                    if (uri.getScheme().contains("photoup")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.putExtra("extra_from_webview", true);
                        startActivity(intent);
                        // Returning true keeps the WebView from trying to load the custom URL
                        // itself.
                        return true;

                    }
                } catch (URISyntaxException e) {
                    // A malformed URL is only logged and still falls through to loadUrl.
                    Log.d("JeanCoutuUploader", "webview URISyntaxException");
                }
                // Other URLs are loaded explicitly in this WebView instead of being handed to a
                // browser.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_webview, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history, and the activity handles it only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // Otherwise defer to system default behavior.
        super.onBackPressed();
    }



}
