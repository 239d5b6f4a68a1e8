/*
 * Looks up the four views of an image grid cell by id and stores them in the holder's fields, and
 * unbind sets the same four fields back to null.
 */
package belretia.jeancoutu.uploader.picker.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import belretia.jeancoutu.uploader.R;

public class ImagesPickerAdapter$ViewHolder$$ViewBinder<T extends ImagesPickerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the layout has no view with that id,
    // and castView turns the view into the field's declared type.
    view = finder.findRequiredView(source, R.id.picker_img, "field 'img'");
    target.img = finder.castView(view, R.id.picker_img, "field 'img'");
    view = finder.findRequiredView(source, R.id.picker_img_selected, "field 'imgSelected'");
    target.imgSelected = finder.castView(view, R.id.picker_img_selected, "field 'imgSelected'");
    view = finder.findRequiredView(source, R.id.picker_item_selector, "field 'imgSelector'");
    // imgSelector is declared as a plain View, so no cast is needed.
    target.imgSelector = view;
    view = finder.findRequiredView(source, R.id.picker_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.picker_progress, "field 'progressBar'");
  }

  @Override
  public void unbind(T target) {
    target.img = null;
    target.imgSelected = null;
    target.imgSelector = null;
    target.progressBar = null;
  }
}
