/*
 * Holds the cover image, folder name and item count views of one folder row, taken from a
 * RowBinding so the adapter can fill them without looking them up again.
 */
package app.picker.ui;

import android.widget.ImageView;
import android.widget.TextView;

import binding.RowBinding;

import recycler.ViewHolder;

public final class FolderViewHolder extends ViewHolder {

    public final ImageView image;
    public final TextView name;
    public final TextView count;

    public FolderViewHolder(RowBinding binding) {
        super(binding.getRoot());
        this.image = binding.imageView;
        this.name = binding.tvFolderName;
        this.count = binding.tvNumberOfItem;
    }
}
