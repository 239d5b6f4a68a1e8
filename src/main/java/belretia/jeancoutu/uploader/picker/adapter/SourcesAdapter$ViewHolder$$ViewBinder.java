/*
 * Fills a source row holder's icon, name, divider and root fields from its layout by id, and sets
 * them back to null in unbind.
 */
package belretia.jeancoutu.uploader.picker.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import belretia.jeancoutu.uploader.R;

public class SourcesAdapter$ViewHolder$$ViewBinder<T extends SourcesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.source_img, "field 'img'");
    target.img = finder.castView(view, R.id.source_img, "field 'img'");
    view = finder.findRequiredView(source, R.id.source_tv, "field 'nameTv'");
    target.nameTv = finder.castView(view, R.id.source_tv, "field 'nameTv'");
    view = finder.findRequiredView(source, R.id.source_divider, "field 'divider'");
    // divider and root are plain View fields, so they are assigned without a cast, while the other
    // two are cast to their widget types.
    target.divider = view;
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = view;
  }

  @Override
  public void unbind(T target) {
    target.img = null;
    target.nameTv = null;
    target.divider = null;
    target.root = null;
  }
}
