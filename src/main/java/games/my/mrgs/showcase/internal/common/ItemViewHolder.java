/*
 * Creates a view holder by inflating the given layout with the parent's context.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder whose item view is inflated from a layout into the parent, without attaching it.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(@NonNull ViewGroup parent, @LayoutRes int layoutId) {
        // The parent supplies the layout params; attachToRoot is false because RecyclerView adds
        // the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }
}
