/*
 * Shows a grid of images from local paths, Google Drive or Dropbox, and lets the user toggle each
 * one as selected. onCreateViewHolder works out a square cell size from the screen width and
 * stores it in imageSize, which every later bind passes to Glide. onBindViewHolder first drops the
 * holder's earlier image and fetch tasks. It then starts a stream task for a cloud file, whose
 * callback hands the stream to Glide, or loads a local path straight away. Selection is kept both
 * on each ImageItem and in seletedImages, which outlives list changes and is read back on each
 * bind.
 */
package belretia.jeancoutu.uploader.picker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.drive.DriveService;
import belretia.jeancoutu.uploader.drive.GetDriveFileStreamTask;
import belretia.jeancoutu.uploader.dropbox.GetDropboxFileStreamTask;
import belretia.jeancoutu.uploader.model.ImageItem;

/**
 * Adapter for displaying list of images in grid layout
 */
public class ImagesPickerAdapter extends RecyclerView.Adapter<ImagesPickerAdapter.ViewHolder> {

    /**
     * Supplies screen metrics and dimensions, and is the owner passed to every Glide request.
     */
    private BaseActivity context;
    private List<ImageItem> items;

    /**
     * Items the user has selected. The set is kept across setItems and clearItems and is matched
     * by ImageItem equality on each bind.
     */
    private HashSet<ImageItem> seletedImages = new HashSet<>();

    private OnImageClickListener onImageClickListener;
    /**
     * Side length in pixels of each square cell. It is set in onCreateViewHolder, which runs for a
     * holder before that holder's first bind.
     */
    private int imageSize;

    public interface OnImageClickListener {
        /**
         * Called after each tap on a cell, with the item's new selection state.
         */
        void onImageClicked(ImageItem item, boolean selected);
    }

    /**
     * Initializes adapter with context and list of items
     *
     * @param context
     * @param items
     * @param onImageClickListener
     */
    public ImagesPickerAdapter(BaseActivity context, List<ImageItem> items, OnImageClickListener onImageClickListener) {
        this.context = context;
        this.items = items;
        this.onImageClickListener = onImageClickListener;
    }


    /**
     * ViewHolder structure for item view
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.picker_img)
        ImageView img;
        @Bind(R.id.picker_img_selected)
        ImageView imgSelected;
        @Bind(R.id.picker_item_selector)
        View imgSelector;
        @Bind(R.id.picker_progress)
        ProgressBar progressBar;

        /**
         * Glide target of the current load, kept so that the next bind can clear it.
         */
        Target contentTarget;
        /**
         * Fetch tasks still running for a cloud item; the next bind of this holder cancels them.
         */
        GetDriveFileStreamTask getDriveFileStreamTask;
        GetDropboxFileStreamTask getDropboxFileStreamTask;

        /**
         * Id of the cloud file that this holder shows. It is set only once Glide delivers the
         * image and cleared with the image, and a bind with the same id skips the fetch.
         */
        String fileId;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_picker, parent, false);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
        int marginPara = context.getResources().getDimensionPixelSize(R.dimen.grid_margin);
        // parentPadding is the left plus right item padding set below. For example, a 1080 px
        // screen with margin 4, grid margin 8 and 3 columns gives (1080 - 8 - 16) / 3 = 352 px
        // cells.
        int parentPadding = margin * 2;

        // calculate size of each image
        imageSize = (screenWidth - parentPadding - (marginPara * 2)) / context.getResources().getInteger(R.integer.grid_column_count);

        // The row spans the screen width, while the image and the selector below are fixed
        // imageSize squares. The bottom padding uses the doubled margin.
        view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(margin, 0, margin, parentPadding);

        ImageView img = ButterKnife.findById(view, R.id.picker_img);
        View imgSelector = ButterKnife.findById(view, R.id.picker_item_selector);

        img.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
        imgSelector.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImageItem item = items.get(position);
        // A holder that already shows this cloud file keeps its image and skips the fetch below.
        boolean showsItem = holder.fileId != null && holder.fileId.equals(item.getFileId());

        // Otherwise only onResourceReady hides the spinner again.
        holder.progressBar.setVisibility(showsItem ? View.GONE : View.VISIBLE);

        // clears loaded image, to prevent wrong placeholder image to be hot loaded
        if (holder.contentTarget != null && !showsItem) {
            // Clearing cancels any pending load on this target, so a late result for the old item
            // does not land in the recycled view.
            Glide.clear(holder.contentTarget);
            holder.contentTarget = null;
            // Resetting fileId here means that only a delivered image marks the holder as showing
            // a file.
            holder.fileId = null;
        }

        // cancel active tasks: they fetch for the item previously bound to this holder
        if (holder.getDriveFileStreamTask != null) {
            holder.getDriveFileStreamTask.cancel(true);
            // Nulling the field lets the next bind see that no task is active.
            holder.getDriveFileStreamTask = null;
        }
        if (holder.getDropboxFileStreamTask != null) {
            holder.getDropboxFileStreamTask.cancel(true);
            holder.getDropboxFileStreamTask = null;
        }

        // restore selection kept from earlier binds
        if (seletedImages.contains(item)) {
            // This only sets the flag. An item that is not in the set keeps whatever flag it
            // already has.
            item.setIsSelected(true);
        }

        // this means that item is selected
        holder.imgSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);


        // handle google drive images
        if (item.getType() == ImageItem.Type.DRIVE_FILE) {
            // check if this item loaded before by id, there is no need to reload it again
            if (!showsItem) {

                // set new task
                holder.getDriveFileStreamTask = new GetDriveFileStreamTask(DriveService.getInstance().getDriveService(), item.getFileId(), new GetDriveFileStreamTask.OnDoneListener() {
                    // onDone receives the file's stream. The StringSignature adds the file id to
                    // Glide's cache key, because a stream alone does not identify the image.
                    @Override
                    public void onDone(InputStream is) {
                        // load exact size of image, to reduce app memory used
                        holder.contentTarget = Glide.with(context).load(is)
                                .signature(new StringSignature(item.getFileId()))
                                .placeholder(R.drawable.image_placeholder)
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .into(new ImageViewTarget<GlideDrawable>(holder.img) {
                                    // Left empty, because the drawable is set directly in
                                    // onResourceReady below, so super's call into this method has
                                    // nothing left to do.
                                    @Override
                                    protected void setResource(GlideDrawable resource) {

                                    }

                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.img.setImageDrawable(resource);
                                        // Recorded only on delivery, so binding the same item
                                        // again before this point still fetches it again.
                                        holder.fileId = item.getFileId();
                                        super.onResourceReady(resource, glideAnimation);
                                    }
                                });
                    }
                });
                // The task is stored on the holder before it finishes, so that a rebind can cancel
                // it.
                holder.getDriveFileStreamTask.execute();
            }
        } else if (item.getType() == ImageItem.Type.DROPBOX_FILE) {
            // check if this item loaded before by id, then it should be cached
            if (!showsItem) {

                // load new item
                holder.getDropboxFileStreamTask = new GetDropboxFileStreamTask(new GetDropboxFileStreamTask.OnDoneListener() {
                    // Same Glide setup as the Drive branch, but no signature is added to the
                    // request.
                    @Override
                    public void onDone(InputStream is) {

                        // load exact size of image, to reduce app memory used
                        holder.contentTarget = Glide.with(context).load(is)
                                .placeholder(R.drawable.image_placeholder)
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .into(new ImageViewTarget<GlideDrawable>(holder.img) {
                                    @Override
                                    protected void setResource(GlideDrawable resource) {

                                    }

                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.img.setImageDrawable(resource);
                                        // As with Drive, the holder is marked as showing this file
                                        // only once the image arrives.
                                        holder.fileId = item.getFileId();
                                        super.onResourceReady(resource, glideAnimation);
                                    }
                                });
                    }
                }, item.getFileId(), context);
                holder.getDropboxFileStreamTask.execute();
            }
        } else {
            // load exact size of image, to reduce app memory used
            holder.contentTarget = Glide.with(context).load(item.getPath())
                    .placeholder(R.drawable.image_placeholder)
                    .override(imageSize, imageSize)
                    .centerCrop()
                    .into(new ImageViewTarget<GlideDrawable>(holder.img) {
                        @Override
                        protected void setResource(GlideDrawable resource) {

                        }

                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            // Local items never set fileId, so each bind of them clears and
                            // reloads through Glide.
                            holder.progressBar.setVisibility(View.GONE);
                            holder.img.setImageDrawable(resource);
                            super.onResourceReady(resource, glideAnimation);
                        }
                    });
        }

        // select single item
        holder.imgSelector.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on each bind, so a tap always acts on the item now shown
            // in this cell.
            @Override
            public void onClick(View v) {
                // Flipping the flag, updating seletedImages, notifying the listener and redrawing
                // the checkmark keep all three in step.
                item.setIsSelected(!item.isSelected());

                if (item.isSelected()) {
                    seletedImages.add(item);

                } else {
                    seletedImages.remove(item);
                }

                // callback for notifying listener
                if (onImageClickListener != null) {
                    onImageClickListener.onImageClicked(item, item.isSelected());
                }
                holder.imgSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }


    public void setItems(List<ImageItem> items) {
        this.items = items;
        // Selections stay in seletedImages, so items of the new list that equal selected ones show
        // as selected when bound.
        notifyDataSetChanged();
    }

    public HashSet<ImageItem> getSeletedImages() {
        // Returns the adapter's own set rather than a copy, so changes to it affect which items
        // later binds mark as selected.
        return seletedImages;
    }

    /**
     * Clears item images
     */
    public void clearItems() {
        // Empties the list object the adapter was given, which the caller also holds.
        // seletedImages is left as it is.
        items.clear();
        notifyDataSetChanged();
    }
}
