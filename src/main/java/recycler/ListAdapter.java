package recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter whose rows are made for the list they go in. */
public abstract class ListAdapter extends RecyclerView.Adapter<ViewHolder> {

    public abstract ViewHolder onCreateViewHolder(RecyclerView parent);

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is dropped, so every row is made the same way. The parent is always a
        // RecyclerView here.
        return onCreateViewHolder((RecyclerView) parent);
    }
}
