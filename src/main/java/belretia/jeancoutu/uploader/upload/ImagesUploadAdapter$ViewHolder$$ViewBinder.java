/*
 * Gives ImagesUploadAdapter.ViewHolder its views: bind looks up the image, progress bar and delete
 * button in the item view by id and stores them in the holder's fields, with each lookup being
 * required, and unbind sets those fields back to null.
 */
package belretia.jeancoutu.uploader.upload;

import android.view.View;

import butterknife.ButterKnife;

import belretia.jeancoutu.uploader.R;

public class ImagesUploadAdapter$ViewHolder$$ViewBinder<T extends ImagesUploadAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_img, "field 'img'");
    target.img = finder.castView(view, R.id.upload_img, "field 'img'");
    view = finder.findRequiredView(source, R.id.upload_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.upload_progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.upload_delete, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.upload_delete, "field 'deleteBtn'");
  }

  /**
   * Clears exactly the three fields that bind filled, so the holder stops referencing views it no
   * longer owns.
   */
  @Override public void unbind(T target) {
    target.img = null;
    target.progressBar = null;
    target.deleteBtn = null;
  }
}
