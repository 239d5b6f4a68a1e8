/*
 * Fills the picker activity's view fields from its inflated layout, and clears them again
 * afterwards. bind looks up each id in the source and casts it to the field's declared type.
 * snackbarContainer is the one field stored as a plain View. unbind nulls every field it set.
 */
package belretia.jeancoutu.uploader.picker;

import android.view.View;

import butterknife.ButterKnife;

import belretia.jeancoutu.uploader.R;

public class ImagesPickerActivity$$ViewBinder<T extends belretia.jeancoutu.uploader.picker.ImagesPickerActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView requires each id to be present in the source; the quoted description names
   * the field in the failure report if a view is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.picker_toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.picker_toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.picker_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.picker_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.picker_selected_count_tv, "field 'selectedInfoTv'");
    target.selectedInfoTv = finder.castView(view, R.id.picker_selected_count_tv, "field 'selectedInfoTv'");
    view = finder.findRequiredView(source, R.id.picker_drawer_recycler_view, "field 'drawerRecyclerView'");
    target.drawerRecyclerView = finder.castView(view, R.id.picker_drawer_recycler_view, "field 'drawerRecyclerView'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.coordinatorLayout, "field 'snackbarContainer'");
    // No cast is needed here because the target field is declared as a plain View.
    target.snackbarContainer = view;
  }

  /**
   * Clears every reference that bind set, so the target no longer holds on to the released views.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.recyclerView = null;
    target.selectedInfoTv = null;
    target.drawerRecyclerView = null;
    target.drawerLayout = null;
    target.snackbarContainer = null;
  }
}
