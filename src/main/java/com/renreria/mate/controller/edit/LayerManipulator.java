/*
 * Keeps a note's layers in order together with the index of the selected layer, and shows both in
 * a horizontal RecyclerView through the inner adapter. Callers replace, add, remove or move layers
 * through the public methods. Each of these resets the selected index and notifies the adapter.
 * Row clicks and horizontal drags change the same state from the list side and then report to the
 * listener. With a null list view, only the layer data and the selection are kept.
 */
package com.renreria.mate.controller.edit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * The note's layers, bottom first, with the one that is edited; shown in the layer list, where a
 * click selects a layer, a long click opens its menu and a drag moves it.
 */
public class LayerManipulator {

    /**
     * Each call comes after the layer list and the selected index have already been updated.
     */
    public interface OnItemManipulatedListener {
        void onItemClicked(int position);

        void onSelectionChanged(int position);

        void onContextMenuInvoked(View anchor);

        void onLayerMoved(int fromPosition, int toPosition);
    }

    private final Context context;
    private final Note note;
    private final OnItemManipulatedListener listener;
    private final LayersAdapter adapter = new LayersAdapter();
    private final List<Layer> layers = new ArrayList<>();
    /**
     * Index into layers of the layer being edited. getSelectedLayer reads through it, so it has to
     * point at an existing entry.
     */
    private int selectedLayerIndex;

    public LayerManipulator(Context context, Note note, RecyclerView layerList, OnItemManipulatedListener listener) {
        this.context = context;
        this.note = note;
        this.listener = listener;
        if (layerList != null) {
            layerList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            layerList.setAdapter(adapter);
            // Drag flags LEFT|RIGHT match the horizontal layout. Swipe flags 0 turn swiping off,
            // which is why onSwiped is empty.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                    int fromPosition = from.getAdapterPosition();
                    int toPosition = to.getAdapterPosition();
                    // The data moves first, so the listener sees the new order.
                    moveItem(fromPosition, toPosition);
                    if (LayerManipulator.this.listener != null) {
                        LayerManipulator.this.listener.onLayerMoved(fromPosition, toPosition);
                    }
                    // Returning true tells ItemTouchHelper the move was applied, so the drag goes
                    // on from the row's new place.
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                }
            }).attachToRecyclerView(layerList);
        }
    }

    /** A note without layers gets an empty one; the top layer is selected. */
    public void setLayers(List<Layer> noteLayers) {
        layers.clear();
        if (noteLayers != null) {
            layers.addAll(noteLayers);
        }
        if (layers.isEmpty()) {
            // Without this entry the selected index would become -1 and getSelectedLayer would
            // have nothing to return.
            layers.add(new Layer(note));
        }
        // The top layer is the last entry: with 3 layers, index 2 is selected.
        selectedLayerIndex = layers.size() - 1;
        adapter.notifyDataSetChanged();
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public Layer getLayer(int index) {
        return layers.get(index);
    }

    /** The added layer becomes the selected one. */
    public void addLayer(int index, Layer layer) {
        layers.add(index, layer);
        selectedLayerIndex = index;
        adapter.notifyDataSetChanged();
    }

    public void removeLayer(int index) {
        layers.remove(index);
        // Clamps the old selection to the shrunken list. With 3 layers and index 2, removing any
        // layer leaves 2 layers and index 1. An emptied list gives max(0, -1) = 0.
        selectedLayerIndex = Math.max(0, Math.min(selectedLayerIndex, layers.size() - 1));
        adapter.notifyDataSetChanged();
    }

    /** The moved layer stays selected. */
    public void moveItem(int fromPosition, int toPosition) {
        Layer layer = layers.remove(fromPosition);
        layers.add(toPosition, layer);
        selectedLayerIndex = toPosition;
        adapter.notifyItemMoved(fromPosition, toPosition);
        // notifyItemMoved only shifts rows. Row names come from positions, so every row between
        // the two ends is rebound: moving 0 to 3 rebinds rows 0 to 3, a count of 4.
        adapter.notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1);
    }

    public Layer getSelectedLayer() {
        return layers.get(selectedLayerIndex);
    }

    public int getSelectedLayerIndex() {
        return selectedLayerIndex;
    }

    private void select(int position) {
        // A row being removed or not yet laid out has no adapter position, and its click is
        // ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean changed = position != selectedLayerIndex;
        selectedLayerIndex = position;
        // Rebinds the whole list, so both the old and the new row update their selected state.
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onItemClicked(position);
            // onItemClicked fires on every click; onSelectionChanged fires only when the index
            // actually changed.
            if (changed) {
                listener.onSelectionChanged(position);
            }
        }
    }

    private class LayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView item = (TextView) View.inflate(context, R.layout.layer_list_item, null);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) {
            };
            // The position is read from the holder at click time because rows are reused and
            // moved.
            item.setOnClickListener(v -> select(holder.getAdapterPosition()));
            item.setOnLongClickListener(v -> {
                // Selects the row first, so the context menu acts on this layer.
                select(holder.getAdapterPosition());
                if (listener != null) {
                    listener.onContextMenuInvoked(v);
                }
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView item = (TextView) holder.itemView;
            // The name uses the row's 1-based position, not anything stored in the layer: the
            // bottom row gets 1.
            item.setText(context.getString(R.string.edit_note_layer_name, position + 1));
            item.setSelected(position == selectedLayerIndex);
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }
    }
}
