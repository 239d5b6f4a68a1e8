/*
 * Connects the upload screen's layout views to the activity's fields and click handlers. bind
 * finds each required view by id under source, casts it to the field's type and stores it on
 * target, and wraps the two click handlers in debouncing listeners. unbind clears the eight fields
 * again so the activity stops holding the views. bind must run after the layout has been set,
 * because findRequiredView throws when an id is not found.
 */
package belretia.jeancoutu.uploader.upload;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import belretia.jeancoutu.uploader.R;

public class ImagesUploadActivity$$ViewBinder<T extends belretia.jeancoutu.uploader.upload.ImagesUploadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.upload_toolbar, "field 'toolbar'");
    // One view both fills addImagesFab and receives the click listener, so the description names
    // the field and the method together.
    view = finder.findRequiredView(source, R.id.add_image_fab, "field 'addImagesFab' and method 'addImagesClicked'");
    target.addImagesFab = finder.castView(view, R.id.add_image_fab, "field 'addImagesFab'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addImagesClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.upload_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.upload_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.upload_progress_percent, "field 'progressPercentTv'");
    target.progressPercentTv = finder.castView(view, R.id.upload_progress_percent, "field 'progressPercentTv'");
    view = finder.findRequiredView(source, R.id.upload_progress_info, "field 'progressInfoTv'");
    target.progressInfoTv = finder.castView(view, R.id.upload_progress_info, "field 'progressInfoTv'");
    view = finder.findRequiredView(source, R.id.upload_progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.upload_progress_bar, "field 'progressBar'");
    // uploadInfoSection and snackbarContainer are declared as plain View fields, so the found view
    // is stored without a cast.
    view = finder.findRequiredView(source, R.id.upload_info_section, "field 'uploadInfoSection'");
    target.uploadInfoSection = view;
    view = finder.findRequiredView(source, R.id.coordinatorLayout, "field 'snackbarContainer'");
    target.snackbarContainer = view;
    // The cancel button is bound only for its click handler, and no field keeps it, which is why
    // unbind has nothing of it to clear.
    view = finder.findRequiredView(source, R.id.upload_cancel_btn, "method 'onCancelUploadClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelUploadClicked();
      }
    });
  }

  /**
   * Only the field references are nulled; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.addImagesFab = null;
    target.recyclerView = null;
    target.progressPercentTv = null;
    target.progressInfoTv = null;
    target.progressBar = null;
    target.uploadInfoSection = null;
    target.snackbarContainer = null;
  }
}
