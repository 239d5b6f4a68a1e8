/*
 * Fills and clears WebViewActivity's bound view fields: bind looks up the toolbar, web view and
 * progress bar by id in the source and casts each one to its field type, and unbind sets all three
 * back to null.
 */
package belretia.jeancoutu.uploader.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import belretia.jeancoutu.uploader.R;

@SuppressWarnings("unchecked")
public class WebViewActivity$$ViewBinder<T extends WebViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted field name is used in that
    // error message.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
    view = finder.findRequiredView(source, R.id.wv_progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.wv_progress_bar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.toolbar = null;
    target.webView = null;
    target.progressBar = null;
  }
}
