/*
 * Lists image sources in a drawer and highlights the one last tapped. Each row's icon is chosen by
 * comparing the source name, ignoring case, with string resources for Google Drive, Dropbox, all
 * images and recent. Any other name gets a folder icon. selectedPosition starts at 0, so the first
 * row is highlighted until a tap. A tap records that row, tells the listener and rebinds every
 * row, so only the new row keeps the highlight.
 */
package belretia.jeancoutu.uploader.picker.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.model.SourceItem;
import belretia.jeancoutu.uploader.utils.SelectorBuilder;

public class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.ViewHolder> {
    private List<SourceItem> items;

    private Context context;

    /**
     * Adapter position of the highlighted row, compared with each position as it is bound.
     */
    private int selectedPosition = 0;

    private OnSourceClickListener onSourceClickListener;

    public interface OnSourceClickListener {
        void onSourceClicked(SourceItem item);
    }


    /**
     * Initializes adapter with context and list of items
     *
     * @param context
     * @param items
     * @param onSourceClickListener
     */
    public SourcesAdapter(Context context, List<SourceItem> items, OnSourceClickListener onSourceClickListener) {
        this.context = context;
        this.items = items;
        this.onSourceClickListener = onSourceClickListener;
    }


    /**
     * ViewHolder structure for item view
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.source_img)
        ImageView img;
        @Bind(R.id.source_tv)
        TextView nameTv;
        @Bind(R.id.source_divider)
        View divider;
        @Bind(R.id.root)
        View root;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_source_drawer, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SourceItem item = items.get(position);

        // Reset first, because a recycled holder may still show the divider from a Dropbox row.
        holder.divider.setVisibility(View.GONE);

        if (item.getName().equalsIgnoreCase(context.getString(R.string.source_google_drive))) {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_google_drive));
        } else if (item.getName().equalsIgnoreCase(context.getString(R.string.source_dropbox))) {
            // Only the Dropbox row shows its divider.
            holder.divider.setVisibility(View.VISIBLE);
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dropbox));
        } else if (item.getName().equalsIgnoreCase(context.getString(R.string.source_all))) {
            // Wrapping with DrawableCompat lets setTint work on older platform versions as well.
            // The gray tint applies to the all, recent and folder icons.
            Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_gallery));
            DrawableCompat.setTint(drawable, context.getResources().getColor(android.R.color.darker_gray));
            holder.img.setImageDrawable(drawable);
        } else if (item.getName().equalsIgnoreCase(context.getString(R.string.source_recent))) {
            Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_recent));
            DrawableCompat.setTint(drawable, context.getResources().getColor(android.R.color.darker_gray));
            holder.img.setImageDrawable(drawable);
        } else {
            Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_images_folder));
            DrawableCompat.setTint(drawable, context.getResources().getColor(android.R.color.darker_gray));
            holder.img.setImageDrawable(drawable);
        }

        // This color is the base background that the selector built below wraps.
        if (selectedPosition == position) {
            holder.root.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_alpha_10)));
        } else {
            holder.root.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        }

        // Stores the position as of this bind, which the click handler reads back from the view.
        holder.root.setTag(position);
        holder.nameTv.setText(item.getName());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position boxed as an Integer, so the cast unboxes it.
                selectedPosition = ((int) v.getTag());
                if (onSourceClickListener != null) {
                    onSourceClickListener.onSourceClicked(item);
                }

                // Rebinding all rows removes the old highlight and paints the new one.
                notifyDataSetChanged();
            }
        });

        // create selector for root
        SelectorBuilder selectorBuilder = new SelectorBuilder();
        // The selector wraps the background set above, so that color has to be chosen before this
        // call. The primary color is passed as the selector color.
        holder.root.setBackgroundDrawable(selectorBuilder.selectorColor(context.getResources().getColor(R.color.primary))
                .wrapDrawable(holder.root.getBackground()).build());
    }

    @Override
    public int getItemCount() {
        // Assumes items is not null.
        return items.size();
    }

    public void setItems(List<SourceItem> items) {
        this.items = items;
        // selectedPosition is kept, so the same index stays highlighted in the new list.
        notifyDataSetChanged();
    }
}
