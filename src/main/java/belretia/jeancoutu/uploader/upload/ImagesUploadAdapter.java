/*
 * Fills a grid of square thumbnails for the images picked for upload and lets the user remove one
 * while no upload is running. Drive and Dropbox items first fetch an InputStream through an async
 * task whose onDone hands it to Glide, while local items go to Glide by path at once. Each
 * ViewHolder keeps its pending task, its Glide target and the id of the remote file it shows, so
 * that binding a recycled holder can cancel stale work and skip reloading a file it already shows.
 * setIsUploading pushes the upload state to one listener per bound holder, which hides or shows
 * its delete button. setItems must run before removeItem.
 */
package belretia.jeancoutu.uploader.upload;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.drive.DriveService;
import belretia.jeancoutu.uploader.drive.GetDriveFileStreamTask;
import belretia.jeancoutu.uploader.dropbox.GetDropboxFileStreamTask;
import belretia.jeancoutu.uploader.model.ImageItem;

public class ImagesUploadAdapter extends RecyclerView.Adapter<ImagesUploadAdapter.ViewHolder> {

    private List<ImageItem> items;
    private BaseActivity context;
    private UploadAdapterListener uploadAdapterListener;
    /**
     * Thumbnail side in pixels, computed in onCreateViewHolder and read by every Glide request in
     * onBindViewHolder, which RecyclerView only calls on a holder it has already created.
     */
    private int imageSize;
    private boolean isUploading = false;
    /**
     * Holds at most one listener per holder, because onBindViewHolder removes a holder's previous
     * listener before adding its new one.
     */
    private List<OnUploadingStateChangedListener> onUploadingStateChangedListeners = new ArrayList<>();

    public ImagesUploadAdapter(BaseActivity context, UploadAdapterListener uploadAdapterListener) {
        this.context = context;
        this.uploadAdapterListener = uploadAdapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_upload, parent, false);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int itemMargin = context.getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.grid_margin);

        // Splits the screen width, minus the item and grid margins on both sides, evenly between
        // the columns using integer division; for example width 1080, item margin 8, grid margin
        // 16 and 3 columns give (1080 - 16 - 32) / 3 = 344.
        imageSize = (width - 2 * itemMargin - 2 * margin) / context.getResources().getInteger(R.integer.grid_column_count);

        // The item margin goes on the left, right and bottom only, with double the margin at the
        // bottom to space the rows.
        view.setPadding(itemMargin, 0, itemMargin, 2 * itemMargin);

        ImageView img = ButterKnife.findById(view, R.id.upload_img);
        View selector = ButterKnife.findById(view, R.id.upload_item_selector);
        // The image and its selector overlay get the same square size so that the overlay covers
        // the thumbnail exactly.
        img.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
        selector.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImageItem imageItem = items.get(position);
        // True only when this holder already displays the same remote file, since fileId is set
        // only after a Drive or Dropbox image has finished loading; local items never set it, so
        // for them this stays false.
        boolean showsItem = holder.fileId != null && holder.fileId.equals(imageItem.getFileId());

        holder.progressBar.setVisibility(View.GONE);

        // Clear the previous Glide request so a late result for the old item cannot land in this
        // recycled view. The cleared view no longer shows the file.
        if (holder.target != null && !showsItem) {
            Glide.clear(holder.target);
            holder.target = null;
            holder.fileId = null;
        }

        // Any stream fetch still pending from the previous binding is cancelled, so its onDone
        // cannot start a Glide load into a view that now belongs to another item.
        if (holder.getDriveFileStreamTask != null) {
            holder.getDriveFileStreamTask.cancel(true);
            holder.getDriveFileStreamTask = null;
        }
        if (holder.getDropboxFileStreamTask != null) {
            holder.getDropboxFileStreamTask.cancel(true);
            holder.getDropboxFileStreamTask = null;
        }

        if (imageItem.getType() == ImageItem.Type.DRIVE_FILE) {
            // When the holder already shows this file, no fetch is started and the displayed
            // drawable is kept, which avoids downloading it again on a plain rebind.
            if (!showsItem) {
                holder.getDriveFileStreamTask = new GetDriveFileStreamTask(DriveService.getInstance().getDriveService(), imageItem.getFileId(), new GetDriveFileStreamTask.OnDoneListener() {
                    @Override
                    public void onDone(InputStream inputStream) {
                        // The StringSignature ties Glide's cache key to the Drive file id, because
                        // a raw InputStream gives Glide nothing else to identify the image by.
                        holder.target = Glide.with(context).load(inputStream)
                                .signature(new StringSignature(imageItem.getFileId()))
                                .placeholder(R.drawable.image_placeholder)
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .into(new ImageViewTarget<GlideDrawable>(holder.img) {

                                    // Glide's own setResource call does nothing, so the drawable
                                    // is placed only by onResourceReady below.
                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        // do nothing, let onResourceReady handle it
                                    }

                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.img.setImageDrawable(resource);
                                        // The holder records the file as shown only once its
                                        // drawable is in place, so a rebind that happens before
                                        // then fetches the file again.
                                        holder.fileId = imageItem.getFileId();
                                        super.onResourceReady(resource, animation);
                                    }
                                });
                    }
                });
                holder.getDriveFileStreamTask.execute();
            }
        } else if (imageItem.getType() == ImageItem.Type.DROPBOX_FILE) {
            if (!showsItem) {
                holder.getDropboxFileStreamTask = new GetDropboxFileStreamTask(new GetDropboxFileStreamTask.OnDoneListener() {
                    @Override
                    public void onDone(InputStream inputStream) {
                        holder.target = Glide.with(context).load(inputStream)
                                .placeholder(R.drawable.image_placeholder)
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .into(new ImageViewTarget<GlideDrawable>(holder.img) {

                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        // do nothing, let onResourceReady handle it
                                    }

                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.img.setImageDrawable(resource);
                                        // As in the Drive branch, the holder counts the file as
                                        // shown only after the drawable is set.
                                        holder.fileId = imageItem.getFileId();
                                        super.onResourceReady(resource, animation);
                                    }
                                });
                    }
                }, imageItem.getFileId(), context);
                holder.getDropboxFileStreamTask.execute();
            }
        } else {
            // Local images have no file id to compare, so they are loaded again from their path on
            // every bind.
            holder.target = Glide.with(context).load(imageItem.getPath())
                    .placeholder(R.drawable.image_placeholder)
                    .override(imageSize, imageSize)
                    .centerCrop()
                    .into(new ImageViewTarget<GlideDrawable>(holder.img) {

                        @Override
                        protected void setResource(GlideDrawable resource) {
                            // do nothing, let onResourceReady handle it
                        }

                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.img.setImageDrawable(resource);
                            super.onResourceReady(resource, animation);
                        }

                    });
        }

        // Sets the button from the current state, because the listener registered below only hears
        // about later changes.
        holder.deleteBtn.setVisibility(isUploading ? View.GONE : View.VISIBLE);

        // Without this removal, every rebind would leave an old listener in the list that still
        // toggles this holder's button.
        if (holder.onUploadingStateChangedListener != null) {
            onUploadingStateChangedListeners.remove(holder.onUploadingStateChangedListener);
        }
        holder.onUploadingStateChangedListener = new OnUploadingStateChangedListener() {
            @Override
            public void onUploadingStateChanged(boolean isUploading) {
                holder.deleteBtn.setVisibility(isUploading ? View.GONE : View.VISIBLE);
            }
        };
        onUploadingStateChangedListeners.add(holder.onUploadingStateChangedListener);

        // The click captures the item of this binding, and the next bind replaces the listener, so
        // a recycled view always deletes the item it currently shows.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uploadAdapterListener != null) {
                    uploadAdapterListener.onDeleteClicked(imageItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports zero before setItems has been called.
        return items != null ? items.size() : 0;
    }

    /**
     * Keeps the caller's list itself, so removeItem later changes that same list, and then redraws
     * every row.
     */
    public void setItems(List<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * indexOf and remove both rely on equals; the first equal element is removed, and it is the
     * one at i, so notifyItemRemoved gets the matching position. An item that is not in the list
     * is ignored.
     */
    public void removeItem(final ImageItem item) {
        int i = items.indexOf(item);
        if (i != -1) {
            items.remove(item);
            notifyItemRemoved(i);
        }
    }

    /**
     * The flag is kept for holders bound later, and each listener registered now, one per bound
     * holder, updates its own delete button.
     */
    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
        for (OnUploadingStateChangedListener onUploadingStateChangedListener : onUploadingStateChangedListeners) {
            onUploadingStateChangedListener.onUploadingStateChanged(isUploading);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.upload_img)
        ImageView img;
        @Bind((R.id.upload_progress))
        ProgressBar progressBar;
        @Bind((R.id.upload_delete))
        FloatingActionButton deleteBtn;

        /**
         * The listener this holder currently has registered with the adapter, kept so that the
         * next bind can remove it.
         */
        OnUploadingStateChangedListener onUploadingStateChangedListener;
        /**
         * The Glide target of the last load, which is cleared when the holder is rebound to a
         * different file.
         */
        Target target;
        /**
         * The Drive and Dropbox fetches still pending for this holder, which are cancelled on
         * every rebind.
         */
        GetDriveFileStreamTask getDriveFileStreamTask;
        GetDropboxFileStreamTask getDropboxFileStreamTask;
        /**
         * Id of the remote file whose image this holder has finished showing, or null.
         */
        String fileId;


        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the three annotated view fields from itemView before the adapter uses them.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Called with the item whose delete button was tapped; the adapter itself removes nothing.
     */
    public interface UploadAdapterListener {
        void onDeleteClicked(ImageItem imageItem);
    }

    /**
     * Told the new upload state on each setIsUploading call.
     */
    public interface OnUploadingStateChangedListener {
        void onUploadingStateChanged(boolean isUploading);
    }
}
