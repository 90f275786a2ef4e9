/*
 * Adds tap handling to a RecyclerView adapter: onBindViewHolder puts a click listener on the item
 * view that looks up the holder's position at tap time and passes it to the single listener set
 * through setItemClickListener.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items report taps to one listener with their current position. Subclasses
 * call super.onBindViewHolder so the bound item takes taps.
 */
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(@NonNull View v, int position);
    }

    @Nullable
    private OnItemClickListener itemClickListener;

    public void setItemClickListener(@Nullable OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The position is read when the tap comes, so items moved since binding report where they
     * are; a tap on an item being removed is dropped.
     */
    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        // Each bind replaces the previous click listener of the recycled item view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getBindingAdapterPosition();
                // The field is read at tap time, so a listener set after binding applies to items
                // already on screen, and a null listener drops taps.
                if (itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, adapterPosition);
                }
            }
        });
    }
}
